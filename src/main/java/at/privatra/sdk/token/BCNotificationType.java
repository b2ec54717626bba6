package at.privatra.sdk.token;

/**
 * Kind of a notification pushed by the payment service.
 */
public enum BCNotificationType {
    INFO, ACTION
}
