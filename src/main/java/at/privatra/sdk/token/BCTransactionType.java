package at.privatra.sdk.token;

/**
 * Kind of a payment request; UNKNOWN where the service names none.
 */
public enum BCTransactionType {
    UNKNOWN, PAYMENT, REFUND
}
