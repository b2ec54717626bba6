package at.privatra.sdk.token;

public class BCTokenFingerprintException extends BCTokenException {
    private int errorCode;

    /**
     * Create a new {@link BCTokenFingerprintException} with message and error code -1.
     *
     * @param message Message to use for {@link BCTokenFingerprintException}.
     */
    public BCTokenFingerprintException(String message) {
        this(-1, message);
    }

    /**
     * Create a new {@link BCTokenFingerprintException} with error code and message.
     *
     * @param errorCode Error code to use for {@link BCTokenFingerprintException}.
     * @param message   Message to use for {@link BCTokenFingerprintException}.
     */
    public BCTokenFingerprintException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * @return The Error Code.
     */
    public int getErrorCode() {
        return errorCode;
    }

}
