package at.privatra.sdk.token;

/**
 * Registration state of the SDK, persisted by name.
 */
public enum BCSdkState {
    SDK_NEW, SDK_REGISTERED
}
