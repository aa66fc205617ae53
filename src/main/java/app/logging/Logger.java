/*
 * Abstracts logging at priority levels with a tag and a message, optionally with a throwable; each
 * call returns an int result.
 */
package app.logging;

public interface Logger {
    int warnWithThrowable(String tag, String msg, Throwable tr);

    int info(String tag, String msg);

    int error(String tag, String msg);

    int errorWithThrowable(String tag, String msg, Throwable tr);

    int warn(String tag, String msg);

    int debug(String tag, String msg);
}
