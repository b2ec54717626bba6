package at.privatra.sdk.token;

/**
 * BCTokenManager.Instance.get was called before init.
 */
public class BCTokenSDKNotInitializedException extends BCTokenException {

    public BCTokenSDKNotInitializedException() {
        super("The SDK is not initialized.");
    }
}
