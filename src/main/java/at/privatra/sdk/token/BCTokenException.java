package at.privatra.sdk.token;

/**
 * The SDK's checked error; its subclasses name the cause.
 */
public class BCTokenException extends Exception {

    public BCTokenException(String message) {
        super(message);
    }

    public BCTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
