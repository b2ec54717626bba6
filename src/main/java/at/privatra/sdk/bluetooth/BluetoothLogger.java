/*
 * Static facade that forwards debug, error and info log calls and level checks to one shared
 * ILogger and returns whatever that logger returns.
 */
package at.privatra.sdk.bluetooth;

import at.privatra.sdk.core.ILogger;

final class BluetoothLogger {

    /**
     * Shared by all callers; until setLogger assigns it, it is null and every forwarding method
     * throws NullPointerException.
     */
    private static ILogger logger;

    public static int debug(String tag, String message) {
        return logger.d(tag, message);
    }

    public static int error(String tag, String message) {
        return logger.e(tag, message);
    }

    public static int info(String tag, String message) {
        return logger.i(tag, message);
    }

    public static int infoWithThrowable(String tag, String message, Throwable t) {
        return logger.i(tag, message, t);
    }

    public static boolean isLoggable(int level) {
        return logger.isLoggable(level);
    }

    public static void setLogger(ILogger iLogger) {
        logger = iLogger;
    }
}
