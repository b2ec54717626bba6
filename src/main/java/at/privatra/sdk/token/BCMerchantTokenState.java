package at.privatra.sdk.token;

/**
 * State of a merchant token.
 */
public enum BCMerchantTokenState {
    ACTIVE, REVOKED, USER_CONFIRMED, USER_DECLINED
}
