/*
 * Maps the single supported JWT signature algorithm, RS256, to the JCA signature name
 * SHA256withRSA.
 */
package at.privatra.sdk.token;

/**
 * Supported algorithms
 */
public enum BCTokenJWTVerifier$Algorithm {

    RS256("SHA256withRSA");

    private String algorithmName;

    BCTokenJWTVerifier$Algorithm(String algorithmName) {
        this.algorithmName = algorithmName;
    }

    public String getAlgorithm() {
        return this.algorithmName;
    }
}
