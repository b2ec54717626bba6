package at.privatra.sdk.token;

/**
 * The SDK is not unlocked, or the PIN was wrong.
 */
public class BCTokenSDKLockedException extends BCTokenException {

    public BCTokenSDKLockedException() {
        super("The SDK is locked.");
    }
}
