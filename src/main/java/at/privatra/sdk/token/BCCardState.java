package at.privatra.sdk.token;

/**
 * State of a card, as the payment service names it.
 */
public enum BCCardState {
    ACTIVE, PREVIEW, SUSPENDED, ONBOARDING
}
