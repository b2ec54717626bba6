package at.privatra.sdk.token;

/**
 * The card is unknown or was deleted.
 */
public class BCTokenNoCardException extends BCTokenException {

    public BCTokenNoCardException() {
        super("Unknown card.");
    }
}
