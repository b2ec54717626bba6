package at.privatra.sdk.token;

/**
 * Deep link objects to navigate on base url of portal.
 */
public enum BCPortalDeepLink {
    /** No deepLink available, will behave like {@link BCPortalDeepLink#HOME}. */
    NONE("home"),
    /** Deep link path {@code home}. */
    HOME("home"),
    /** Deep link path {@code limits}. */
    LIMITS("limits"),
    /** Deep link path {@code faq}. */
    FAQ("faq"),
    /** Deep link path {@code tos}. */
    TERMS("tos"),
    /** Deep link path {@code map}. */
    MAP("map"),
    /** Deep link path {@code transactions}. */
    TRANSACTIONS("transactions");

    private String deepLinkPath;

    /**
     * Create a new deep link object.
     * @param deepLinkPath Path which will be used for Portal.
     */
    private BCPortalDeepLink(String deepLinkPath) {
        this.deepLinkPath = deepLinkPath;
    }

    /**
     * Get the Portal's deep link path.
     * @return The value of the path.
     */
    protected String getPortalDeepLink() {
        return deepLinkPath;
    }
}
