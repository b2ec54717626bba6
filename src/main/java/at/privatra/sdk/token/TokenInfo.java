/*
 * Holds a token string with its validity, issuer, subject, audience, revocation flag and scopes,
 * all set once by the constructor and returned unchanged by getters. The class has no setters, and
 * issuer and subject are readable only within the package and subclasses.
 */
package at.privatra.sdk.token;

/**
 * Token data together with its validity and claims.
 */
class TokenInfo {
    public TokenInfo(String token, int validity, String issuer, String subject, String audience, boolean revoked, int[] scopes) {
        this.token = token;
        this.validity = validity;
        this.issuer = issuer;
        this.subject = subject;
        this.audience = audience;
        this.revoked = revoked;
        this.scopes = scopes;
    }

    private String token;
    private int validity;

    private String issuer;
    private String subject;
    private String audience;
    private boolean revoked;
    private int[] scopes;


    /**
     * The validity of the token.
     * @return validity
     */
    public int getValidity() { return validity; }

    /**
     * The token itself.
     * @return token
     */
    public String getToken() {
        return this.token;
    }

    protected String getIssuer() { return issuer; }
    protected String getSubject() { return subject; }
    public String getAudience() { return audience; }
    /**
     * Hands out the stored array itself, so a caller's changes show up here too.
     */
    public int[] getScopes() { return scopes; }
    public boolean isRevoked() { return revoked; }
}
