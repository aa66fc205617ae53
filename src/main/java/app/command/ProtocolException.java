/*
 * Signals a malformed protocol message; each message is prefixed with a fixed label.
 */
package app.command;

public class ProtocolException extends Exception {

    public ProtocolException (String message) {
        super ("Protocol Exception : " + message);
    }
}
