package at.privatra.sdk.token;

/**
 * How the current unlock happened; its name goes to the payment service as pin_entry_mode.
 */
public enum BCUnlockType {
    BCUnlockTypeUnknown(null),
    BCUnlockTypeTouchId("biometric"),
    BCUnlockTypePin4("pin4"),
    BCUnlockTypePin6("pin6"),
    BCUnlockTypePin8("pin8");

    private final String unlockTypeName;

    BCUnlockType(String unlockTypeName) {
        this.unlockTypeName = unlockTypeName;
    }

    /**
     * @return the name sent to the payment service, or null for an unknown unlock
     */
    protected String getUnlockTypeName() {
        return unlockTypeName;
    }
}
