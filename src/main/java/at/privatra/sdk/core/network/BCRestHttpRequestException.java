/*
 * Carries a failure message and, when an HTTP status could be read, that status; the one-argument
 * constructor leaves errorCode at 0.
 */
package at.privatra.sdk.core.network;

public class BCRestHttpRequestException extends Exception {

    private int errorCode;

    public BCRestHttpRequestException(String details) {
        super(details);
    }

    public BCRestHttpRequestException(int errorCode, String details) {
        super(details);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
