package zalmerio.flux.security;

import java.security.MessageDigest;
import java.util.zip.CRC32;

/**
 * The "CRC32" message digest of the flux security provider: the CRC-32 checksum of the input as
 * 4 bytes, most significant first.
 */
public class CRC32MessageDigest extends MessageDigest {

    private final CRC32 crc = new CRC32();

    public CRC32MessageDigest() {
        super("CRC32");
    }

    @Override
    protected void engineUpdate(byte input) {
        crc.update(input);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        crc.update(input, offset, len);
    }

    @Override
    protected byte[] engineDigest() {
        long value = crc.getValue();
        crc.reset();
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
    }

    @Override
    protected int engineGetDigestLength() {
        return 4;
    }

    @Override
    protected void engineReset() {
        crc.reset();
    }
}
