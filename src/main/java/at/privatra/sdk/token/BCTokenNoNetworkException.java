/*
 * Carries a fixed message; a catch for it must come before its BCTokenException parent.
 */
package at.privatra.sdk.token;

/**
 * The device is offline.
 */
public class BCTokenNoNetworkException extends BCTokenException {

    public BCTokenNoNetworkException() {
        super("No network connection.");
    }
}
