/*
 * A checked exception that carries only a message, with no cause or code.
 */
package app.controller;

public class CommandException extends Exception {
	public CommandException(String s) {
		super(s);
	}
}
