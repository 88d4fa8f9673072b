package zalmerio.flux.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Checksum setting of a data sync: the digest algorithm used to verify the copied files.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Checksum {

    /**
     * Digest algorithms; getDigestName gives the name java.security.MessageDigest knows.
     */
    public enum Algorithm {
        MD5("MD5"),
        SHA1("SHA-1"),
        SHA256("SHA-256");

        private final String digestName;

        Algorithm(String digestName) {
            this.digestName = digestName;
        }

        public String getDigestName() {
            return digestName;
        }
    }

    private Algorithm algorithm;
}
