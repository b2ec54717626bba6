package at.privatra.sdk.token;

import at.privatra.sdk.core.ILogger;

/**
 * Logger class used by the SDK.
 */
public final class BCLog {

    /** Internal logger attribute used by the class. */
    private static ILogger logger;

    /**
     * Send a DEBUG log message.
     * @param tag Used to identify the source of a log message.
     * @param msg The message you would like logged.
     * @return The number of bytes written.
     */
    public static int d(String tag, String msg) {
        return logger.d(tag, msg);
    }

    /**
     * Send a development log message.
     * @param tag Used to identify the source of a log message.
     * @param msg The message you would like logged.
     * @return The number of bytes written.
     */
    public static int dev(String tag, String msg) {
        return logger.dev(tag, msg);
    }

    /**
     * Send a ERROR log message.
     * @param tag Used to identify the source of a log message.
     * @param msg The message you would like logged.
     * @return The number of bytes written.
     */
    public static int e(String tag, String msg) {
        return logger.e(tag, msg);
    }

    /**
     * Send an INFO log message.
     * @param tag Used to identify the source of a log message.
     * @param msg The message you would like logged.
     * @return The number of bytes written.
     */
    public static int i(String tag, String msg) {
        return logger.i(tag, msg);
    }

    /**
     * Send a VERBOSE log message.
     * @param tag Used to identify the source of a log message.
     * @param msg The message you would like logged.
     * @return The number of bytes written.
     */
    public static int v(String tag, String msg) {
        return logger.v(tag, msg);
    }

    /**
     * Send a WARN log message.
     * @param tag Used to identify the source of a log message.
     * @param msg The message you would like logged.
     * @return The number of bytes written.
     */
    public static int w(String tag, String msg) {
        return logger.w(tag, msg);
    }

    /**
     * Send a WTF log message.
     * @param tag Used to identify the source of a log message.
     * @param msg The message you would like logged.
     * @return The number of bytes written.
     */
    public static int wtf(String tag, String msg) {
        return logger.wtf(tag,msg);
    }
    
    /**
     * Send a DEBUG log message and log the exception.
     * @param tag Used to identify the source of a log message.
     * @param msg The message you would like logged.
     * @param tr An exception to log.
     * @return The number of bytes written.
     */
    public static int d(String tag, String msg, Throwable tr) {
        return logger.d(tag, msg, tr);
    }
    
    /**
     * Send a development log message and log the exception.
     * @param tag Used to identify the source of a log message.
     * @param msg The message you would like logged.
     * @param tr An exception to log.
     * @return The number of bytes written.
     */
    public static int dev(String tag, String msg, Throwable tr) {
        return logger.dev(tag, msg, tr);
    }
    
    /**
     * Send an ERROR log message and log the exception.
     * @param tag Used to identify the source of a log message.
     * @param msg The message you would like logged.
     * @param tr An exception to log.
     * @return The number of bytes written.
     */
    public static int e(String tag, String msg, Throwable tr) {
        return logger.e(tag, msg, tr);
    }
    
    /**
     * Send an INFO log message and log the exception.
     * @param tag Used to identify the source of a log message.
     * @param msg The message you would like logged.
     * @param tr An exception to log.
     * @return The number of bytes written.
     */
    public static int i(String tag, String msg, Throwable tr) {
        return logger.i(tag, msg, tr);
    }
    
    /**
     * Send a VERBOSE log message and log the exception.
     * @param tag Used to identify the source of a log message.
     * @param msg The message you would like logged.
     * @param tr An exception to log.
     * @return The number of bytes written.
     */
    public static int v(String tag, String msg, Throwable tr) {
        return logger.v(tag, msg, tr);
    }
    
    /**
     * Send a WARN log message and log the exception.
     * @param tag Used to identify the source of a log message.
     * @param msg The message you would like logged.
     * @param tr An exception to log.
     * @return The number of bytes written.
     */
    public static int w(String tag, String msg, Throwable tr) {
        return logger.w(tag, msg, tr);
    }
    
    /**
     * Send a WTF log message and log the exception.
     * @param tag Used to identify the source of a log message.
     * @param msg The message you would like logged.
     * @param tr An exception to log.
     * @return The number of bytes written.
     */
    public static int wtf(String tag, String msg, Throwable tr) {
        return logger.wtf(tag, msg, tr);
    }

    /**
     * Log the exception as a WARN message.
     * @param tag Used to identify the source of a log message.
     * @param tr An exception to log.
     * @return The number of bytes written.
     */
    public static int w(String tag, Throwable tr) {
        return logger.w(tag, tr);
    }

    /**
     * Log the exception as a WTF message.
     * @param tag Used to identify the source of a log message.
     * @param tr An exception to log.
     * @return The number of bytes written.
     */
    public static int wtf(String tag, Throwable tr) {
        return logger.wtf(tag, tr);
    }
    
    /** Private constructor to not allow instantiating this class. */
    private BCLog() {}

    /**
     * Checks whether a log is loggable at the specified level.
     * @param level Level that should be loggable.
     * @return True if loggable at the specified level, false otherwise.
     */
    public static boolean isLoggable(int level) {
        return logger.isLoggable(level);
    }

    /**
     * Low-level logging call.
     * @param priority Priority of the log message.
     * @param tag Used to identify the source of a log message.
     * @param msg The message you would like logged.
     * @return The number of bytes written.
     */
    public static int println(int priority, String tag, String msg) {
        return logger.println(priority, tag, msg);
    }

    /**
     * Sets the {@link ILogger}.
     *
     * @param logger The logger used by the SDK log system.
     */
    public static void setLogger(ILogger logger) {
        BCLog.logger = logger;
    }
}
