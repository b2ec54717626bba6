package at.privatra.sdk.token;

/**
 * A request or a local step failed.
 */
public class BCTokenInternalException extends BCTokenException {

    public BCTokenInternalException() {
        super("Internal error.");
    }
}
