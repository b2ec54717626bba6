package at.privatra.sdk.token;

/**
 * The call is not allowed in the SDK's state, or names an unknown id.
 */
public class BCTokenNotAllowedException extends BCTokenException {

    public BCTokenNotAllowedException() {
        super("Not allowed.");
    }
}
