/*
 * Holds one notification's message, title, type and card id, set once by the constructor and read
 * through getters; no field is validated, so any of them may be null.
 */
package at.privatra.sdk.token;

class BCNotification {

	private String message;
	private String title;
	private BCNotificationType type;
	private String cardId;

	protected BCNotification(String message, String title, BCNotificationType type, String cardId) {
		this.message = message;
		this.title = title;
		this.type = type;
		this.cardId = cardId;
	}

	protected String getCardId() {
		return cardId;
	}

	protected String getTitle() {
		return title;
	}

	protected BCNotificationType getType() {
		return type;
	}

	protected String getMessage() {
		return message;
	}
}
