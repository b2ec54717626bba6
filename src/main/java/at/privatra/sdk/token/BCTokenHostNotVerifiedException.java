package at.privatra.sdk.token;

/**
 * The payment service does not accept the app's SDK host.
 */
public class BCTokenHostNotVerifiedException extends BCTokenException {

    public BCTokenHostNotVerifiedException() {
        super("The SDK host is not verified.");
    }
}
