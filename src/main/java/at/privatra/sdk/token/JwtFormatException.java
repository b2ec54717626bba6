/*
 * Checked exception with only a message, thrown by JwtParser on malformed tokens.
 */
package at.privatra.sdk.token;

class JwtFormatException extends Exception {
	public JwtFormatException(final String message) { super(message); }
}
