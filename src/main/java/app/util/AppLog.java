/*
 * Static forwarding to one AndroidLogger created when the class loads. Several names share a
 * level: e and error go to error, while warn and warning go to warn.
 */
package app.util;

import app.logging.AndroidLogger;
import app.logging.Logger;

/**
 * The app's one log entry point; every call goes to the Android logger.
 */
public final class AppLog {
    private static final Logger logger = new AndroidLogger();

    private AppLog() {
    }

    public static void e(String tag, String msg) {
        logger.error(tag, msg);
    }

    public static void error(String tag, String msg) {
        logger.error(tag, msg);
    }

    /**
     * The throwable is handed to the logger's separate throwable variant together with the
     * message.
     */
    public static void error(String tag, String msg, Throwable tr) {
        logger.errorWithThrowable(tag, msg, tr);
    }

    public static void warn(String tag, String msg) {
        logger.warn(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        logger.warnWithThrowable(tag, msg, tr);
    }

    public static void warning(String tag, String msg) {
        logger.warn(tag, msg);
    }

    public static void info(String tag, String msg) {
        logger.info(tag, msg);
    }

    public static void debug(String tag, String msg) {
        logger.debug(tag, msg);
    }
}
