/*
 * Checked exception carrying a message and, optionally, the underlying cause.
 */
package at.privatra.sdk.token;

class CryptoException extends Exception {
	public CryptoException(String message) {
		super(message);
	}
	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}

}
