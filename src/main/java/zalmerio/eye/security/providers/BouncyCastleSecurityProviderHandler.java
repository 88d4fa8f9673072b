/*
 * Each call to handle() builds a fresh Bouncy Castle HMAC-SHA256 SP800 generator, seeded through
 * CustomEntropySourceProvider from a JDK SecureRandom, and then fills a 16-byte array from it. The
 * nested provider adapts that SecureRandom to the EntropySource interface the builder requests. It
 * sizes each entropy block from the bit count the builder passes in.
 */
package zalmerio.eye.security.providers;

import java.security.SecureRandom;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.prng.EntropySource;
import org.bouncycastle.crypto.prng.EntropySourceProvider;
import org.bouncycastle.crypto.prng.SP800SecureRandom;
import org.bouncycastle.crypto.prng.SP800SecureRandomBuilder;

/**
 * Builds an HMAC-SHA256 based SP800 secure random with Bouncy Castle and draws bytes from it.
 */
public class BouncyCastleSecurityProviderHandler implements SecurityProviderHandler {

    @Override
    public void handle() {

        SecureRandom secureRandom = new SecureRandom();

        // The builder keeps this provider and calls get(bitsRequired) on it whenever the generator
        // needs seed or reseed entropy.
        SP800SecureRandomBuilder builder = new SP800SecureRandomBuilder(
                new CustomEntropySourceProvider(secureRandom)
        );

        SP800SecureRandom sp800SecureRandom = builder.buildHMAC(
                new HMac(new SHA256Digest()),
                new byte[32], // Nonce
                false // Prediction Resistance
        );

        // Generate a random byte array
        byte[] randomBytes = new byte[16];
        sp800SecureRandom.nextBytes(randomBytes);
    }

    /**
     * Every source returned by get() draws from the single SecureRandom passed to the constructor.
     */
    public static class CustomEntropySourceProvider implements EntropySourceProvider {
        private final SecureRandom secureRandom;

        public CustomEntropySourceProvider(SecureRandom secureRandom) {
            this.secureRandom = secureRandom;
        }

        @Override
        public EntropySource get(final int bitsRequired) {
            return new EntropySource() {
                @Override
                public boolean isPredictionResistant() {
                    return true;
                }

                @Override
                public byte[] getEntropy() {
                    // Rounds the bit count up to whole bytes, so 256 bits gives 32 bytes and 257
                    // bits gives 33.
                    byte[] entropy = new byte[(bitsRequired + 7) / 8];
                    secureRandom.nextBytes(entropy);
                    return entropy;
                }

                @Override
                public int entropySize() {
                    // Reports the size in bits, the same unit the builder asked for, not in bytes.
                    return bitsRequired;
                }
            };
        }
    }
}
