/*
 * Checked exception carrying a message and the cause of a JSON handling failure.
 */
package at.privatra.sdk.token;

class BCTokenJsonException extends Exception {
	public BCTokenJsonException(String message, Throwable cause) {
		super(message, cause);
	}
}
