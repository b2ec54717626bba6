package at.privatra.sdk.core.network;

/**
 * The HTTP method of a {@link BCRestRequest}.
 */
public enum BCRestRequestMethod {
    GET, POST, PUT, DELETE;

    public String getValue() {
        return name();
    }
}
