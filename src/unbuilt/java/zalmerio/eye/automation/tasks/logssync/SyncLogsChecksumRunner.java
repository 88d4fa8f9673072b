package zalmerio.eye.automation.tasks.logssync;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.apache.log4j.Logger;

/**
 * run checksum.
 */
@RequiredArgsConstructor
public class SyncLogsChecksumRunner {
    /**
     * Wraps one MessageDigest per instance; md stays null until init() succeeds, and every update
     * and digest call is a no-op or null result while it is null.
     */
    private static final Logger log = Logger.getLogger(SyncLogsChecksumRunner.class);

    @Getter
    @Setter
    @NonNull
    protected SyncLogsChecksumConfiguration config;
    @Getter
    @Setter
    protected byte[] digestBytes = null;
    protected MessageDigest md = null;

    /**
     * init checksum (in order to calc checksum using update method).
     *
     * @return success flag.
     */
    public boolean init() {
        try {
            md = MessageDigest.getInstance(config.getAlgorithm());
            return true;

        } catch (NoSuchAlgorithmException e) {
            log.error("No Such Algorithm " + config.getAlgorithm(), e);
            return (false);
        }
    }

    /**
     * update checksum (in order to calc checksum using update method).
     *
     * @param bytes to digest
     */
    public void update(byte[] bytes) {
        if (md != null) md.update(bytes);
    }

    /**
     * update checksum (in order to calc checksum using update method).
     *
     * @param bytes  to digest
     * @param offset start offset
     * @param len    length
     */
    public void update(byte[] bytes, int offset, int len) {
        if (md != null) md.update(bytes, offset, len);
    }

    /**
     * get checksum.
     *
     * @return checksum bytes
     */
    public byte[] digest() {
        // MessageDigest.digest() resets the digest, so a second call without new updates gives the
        // hash of empty input.
        if (md != null)
            digestBytes = md.digest();
        else
            digestBytes = null;

        // Hands back a fresh array rather than the one MessageDigest returned; digestBytes then
        // holds that same copy.
        if (digestBytes != null && digestBytes.length > 0) {
            byte[] result = new byte[digestBytes.length];
            System.arraycopy(digestBytes, 0, result, 0, result.length);
            digestBytes = result;
        }
        return digestBytes;
    }

    /**
     * get file checksum.
     *
     * @param f   file to calc
     * @param len length to read
     * @return checksum bytes
     */
    public byte[] doCheckSum(File f, long len) {
        // Remembers whether this call created the digest, so a caller-owned digest started with
        // init() keeps its state afterwards and only a digest made here is dropped.
        boolean isLocalChecksum = (md == null);

        // A len of zero or less returns null without opening the file, as does an algorithm that
        // init() cannot resolve.
        if (len > 0 && (md != null || init())) {
            int numRead;
            try (FileInputStream fis = new FileInputStream(f)) {
                byte[] buffer = new byte[1024];
                numRead = 0;
                long totalRead = 0;
                while (numRead != -1 && totalRead < len) {
                    numRead = fis.read(buffer);
                    if (numRead > 0) {
                        long newRead = totalRead + numRead;
                        // The last buffer can overrun len; only the bytes up to len are hashed.
                        // Example: len 1500, the first read gives 1024, the second 1024, so 476 of
                        // them are used.
                        if (newRead > len) {
                            numRead = (int) (len - totalRead);
                            update(buffer, 0, numRead);
                            totalRead = len;
                            break;
                        } else {
                            update(buffer, 0, numRead);
                            totalRead += numRead;
                        }
                    }
                }

            } catch (Exception e) {
                // A read failure is logged and the call returns null, so a missing or partial
                // file yields no checksum.
                log.error(e.getMessage(), e);
                if (isLocalChecksum) {
                    md = null;
                }
                return null;
            }

            byte[] result = digest();

            if (isLocalChecksum) {
                md = null;
            }

            return result;
        }
        return null;
    }

    public void dispose() {
        if (md != null) {
            md = null;
        }
    }
}
