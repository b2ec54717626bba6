/*
 * Holds the parameters of a Diffie-Hellman group: a prime kept as hex text and a small generator,
 * both handed out as BigInteger.
 */
package at.privatra.sdk.bluetooth;

import java.math.BigInteger;

/**
 * Diffie-Hellman group parameters: the prime as hex string and the generator.
 */
enum DiffieHellmanGroup {

    GROUP_5("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA237327FFFFFFFFFFFFFFFF",
            2);

    private String prime;
    private long generator;

    DiffieHellmanGroup(String p, long g) {
        prime = p;
        generator = g;
    }

    protected BigInteger getGenerator() {
        return BigInteger.valueOf(generator);
    }

    /**
     * Parses the hex text with radix 16 on every call, returning a new non-negative value each
     * time.
     */
    protected BigInteger getPrime() {
        return new BigInteger(prime, 16);
    }
}
