package at.privatra.sdk.token;

/**
 * The card is not active.
 */
public class BCTokenCardInvalidStateException extends BCTokenException {

    public BCTokenCardInvalidStateException() {
        super("The card's state does not allow this.");
    }
}
