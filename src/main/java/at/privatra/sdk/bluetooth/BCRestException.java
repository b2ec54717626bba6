package at.privatra.sdk.bluetooth;

/**
 * A failure of the vending flow; the message is meant for the user.
 */
public class BCRestException extends Exception {

    public BCRestException(String message) {
        super(message);
    }
}
