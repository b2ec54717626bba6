package at.privatra.sdk.token;

/**
 * The PIN is shorter than the minimum length.
 */
public class BCTokenInvalidPinLengthException extends BCTokenException {

    public BCTokenInvalidPinLengthException() {
        super("The PIN is too short.");
    }
}
