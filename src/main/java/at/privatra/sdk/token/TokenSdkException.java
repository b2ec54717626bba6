package at.privatra.sdk.token;

/**
 * A generic Token SDK exception.
 */

class TokenSdkException extends Exception {

    /**
     * Create a new instance with the given message.
     *
     * @param message of the exception
     */
    public TokenSdkException(String message) {
        super(message);
    }


    /**
     * Create a new instance with the given message and cause.
     *
     * @param message of the exception
     * @param cause   of the exception
     */
    public TokenSdkException(String message, Throwable cause) {
        // Keeps the cause, since most uses wrap keystore or crypto exceptions whose detail would
        // otherwise be lost.
        super(message, cause);
    }
}
