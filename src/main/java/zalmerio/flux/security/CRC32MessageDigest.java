package zalmerio.flux.security;

import java.security.MessageDigest;
import java.util.zip.CRC32;

/**
 * The "CRC32" MessageDigest of FluxSecurityProvider: a CRC-32 checksum of the data, given as a
 * 4 byte digest, most significant byte first.
 */
public class CRC32MessageDigest extends MessageDigest {

    private CRC32 crc = new CRC32();

    public CRC32MessageDigest() {
        super("CRC32");
    }

    @Override
    protected int engineGetDigestLength() {
        return 4;
    }

    @Override
    protected void engineUpdate(byte input) {
        crc.update(input & 0xFF);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        crc.update(input, offset, len);
    }

    @Override
    protected byte[] engineDigest() {
        long value = crc.getValue();
        crc.reset();
        return new byte[] {
            (byte) (value >>> 24),
            (byte) (value >>> 16),
            (byte) (value >>> 8),
            (byte) value
        };
    }

    @Override
    protected void engineReset() {
        crc.reset();
    }
}
