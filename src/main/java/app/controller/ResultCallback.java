/*
 * Reports the outcome of an operation as a success flag plus a message.
 */
package app.controller;

public interface ResultCallback {
	void onResult(boolean success, String message);
}
