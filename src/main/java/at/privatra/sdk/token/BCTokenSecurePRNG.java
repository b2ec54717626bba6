package at.privatra.sdk.token;

import android.os.Build;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * Random bytes read straight from the Linux random device that a {@link BCRandomMode} names.
 * initialize() also makes it the default SecureRandom where the platform's own is weak (Android
 * 4.3 and older), once.
 */
final class BCTokenSecurePRNG {
    private static boolean initialized;

    private BCTokenSecurePRNG() {
    }

    static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Provider provider = new Provider("BCTokenSecurePRNG", 1.0, "Linux PRNG") {
            };
            provider.put("SecureRandom.SHA1PRNG", LinuxPRNGSecureRandom.class.getName());
            Security.insertProviderAt(provider, 1);
        }
    }

    public static class LinuxPRNGSecureRandom extends SecureRandomSpi {
        private final BCRandomMode randomMode;

        public LinuxPRNGSecureRandom() {
            this(BCRandomMode.URANDOM);
        }

        public LinuxPRNGSecureRandom(BCRandomMode randomMode) {
            this.randomMode = randomMode;
        }

        /** The device keeps its own entropy pool; a seed given here is not needed. */
        @Override
        protected void engineSetSeed(byte[] seed) {
        }

        @Override
        public void engineNextBytes(byte[] bytes) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(randomMode.getFilePath()))) {
                in.readFully(bytes);
            } catch (IOException e) {
                throw new SecurityException("Failed to read from " + randomMode.getFilePath(), e);
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            byte[] seed = new byte[numBytes];
            engineNextBytes(seed);
            return seed;
        }
    }
}
