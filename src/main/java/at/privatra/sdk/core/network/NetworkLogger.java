package at.privatra.sdk.core.network;

import at.privatra.sdk.core.ILogger;

/**
 * Forwards log messages of the network package to the configured {@link ILogger}
 */
final class NetworkLogger {

    private static ILogger logger = null;

    public static int logDebug(String tag, String message) {
        return logger.d(tag, message);
    }

    public static void setLogger(ILogger logger) {
        NetworkLogger.logger = logger;
    }

    public static int logError(String tag, String message) {
        return logger.e(tag, message);
    }
}
