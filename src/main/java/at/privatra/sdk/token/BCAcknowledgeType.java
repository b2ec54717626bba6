package at.privatra.sdk.token;

/**
 * Internal enumeration of acknowledge types for generating tokens.
 *
 */
public enum BCAcknowledgeType {
    /** Acknowledge with value {@code ok}. */
    OK("ok"),
    /** Acknowledge with value {@code cancel}. */
    CANCEL("cancel");

    private String value;

    /**
     * Constructor of {@link BCAcknowledgeType}.
     * @param value Value of the acknowledgement type.
     */
    private BCAcknowledgeType(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the {@link BCAcknowledgeType}.
     * @return Value of the acknowledgement type.
     */
    protected String getValue() {
        return value;
    }
}
