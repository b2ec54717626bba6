package at.privatra.sdk.bluetooth;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * The Diffie Hellman key exchange implementation.
 */
class DiffieHellmanKeyExchange {

    private DHPublicKey publicKey;
    private DHPrivateKey privateKey;
    private DiffieHellmanGroup group;

    /**
     * Key generation errors are only logged. The keys then stay null, so getPublicKeyBytes and
     * computeSecret return null.
     */
    protected DiffieHellmanKeyExchange(DiffieHellmanGroup group) {
        try {
            this.group = group;
            generateKeyPair(group.getPrime(), group.getGenerator());
        } catch (Exception e) {
            BluetoothLogger.error("BCBluetoothCryptoDHKey", "Error while generating DH-Key.");
        }
    }

    private void generateKeyPair(BigInteger p, BigInteger g) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DiffieHellman");
        DHParameterSpec dhSpec = new DHParameterSpec(p, g);
        kpg.initialize(dhSpec);
        KeyPair keypair = kpg.generateKeyPair();

        // Get the generated public and private keys
        publicKey = (DHPublicKey) keypair.getPublic();
        privateKey = (DHPrivateKey) keypair.getPrivate();
    }

    /**
     * Retrieves the local public value
     *
     * @return the local public value
     */
    protected byte[] getPublicKeyBytes() {
        // toByteArray is two's complement, so the result may carry a leading zero byte to keep the
        // value positive.
        if (publicKey != null) {
            return publicKey.getY().toByteArray();
        }

        return null;
    }

    /**
     * Computes the key shared secret using the given foreign public key
     *
     * @param y the foreign public value
     * @return the shared key or <code>null</code> if an error occurred
     */
    protected byte[] computeSecret(byte[] y) {
        // Returns null if key generation failed or any agreement step throws. y must not be null.
        if (privateKey != null && group != null) {
            try {
                KeyAgreement ka = KeyAgreement.getInstance("DiffieHellman");
                ka.init(privateKey);

                // prevent the y value to be negative and therefore invalid by prepending it with a zero byte
                ByteBuffer buf = ByteBuffer.allocate(y.length + 1);
                buf.put((byte) 0);
                buf.put(y);
                byte[] uy = buf.array();

                BigInteger value = new BigInteger(uy);
                BigInteger prime = group.getPrime();
                BigInteger generator = group.getGenerator();

                DHPublicKeySpec keySpec = new DHPublicKeySpec(value, prime, generator);
                KeyFactory keyFactory = KeyFactory.getInstance("DiffieHellman");
                PublicKey foreignKey = keyFactory.generatePublic(keySpec);
                ka.doPhase(foreignKey, true);

                return ka.generateSecret();
            } catch (Exception e) {
                BluetoothLogger.error("BCBluetoothCryptoDHKey", "Error while generating DH-Secret.");
            }
        }

        return null;
    }
}
