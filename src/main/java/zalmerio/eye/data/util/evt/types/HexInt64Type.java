/*
 * Reads 8 little-endian bytes at this value's start offset and stores them as "0x" plus unsigned
 * hexadecimal text, with the length fixed to 8. unsignedLong formats a long as unsigned in any
 * radix, and divide does the unsigned division that odd radixes need.
 */
package zalmerio.eye.data.util.evt.types;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import zalmerio.eye.data.util.evt.EvtByteArrayReader;
import zalmerio.eye.data.util.evt.EvtChunk;
import zalmerio.eye.data.util.evt.VarientType;

public class HexInt64Type extends VarientType {

	public HexInt64Type() {
	}

	public HexInt64Type(	EvtChunk chunk,
							int start,
							int length) {
		super(chunk,start,length);
	}

	public HexInt64Type(	EvtChunk chunk,
							int start,
							int length,
							int context) {
		super(chunk,start,length,context);
	}

	@Override
	public void init() throws Exception {
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);
		byte[] bytes = new byte[8];
		reader.readBytes(bytes);
		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes, 0, 8);
		long l = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getLong();
		// Radix 16 is a power of two, so unsignedLong takes its shift-and-mask path; -1 becomes
		// "0xffffffffffffffff".
		string = "0x"+unsignedLong(l, 16);
		length = 8;
	}
	
	public static String unsignedLong(long number, int radix) {
        // Zero and positive values have the same digits whether read signed or unsigned, so only
        // negative values need the code below.
        if (number == 0) {
            return "0";
        }

        if (number > 0) {
            return  Long.toString(number, radix);
        }

        // 64 characters are enough for any unsigned long in radix 2 or above.
        char[] buf = new char[64];
        int i = buf.length;
        if ((radix & (radix - 1)) == 0) {
            // Radix is a power of two so we can avoid division.
            int shift = Integer.numberOfTrailingZeros(radix);
            int mask = radix - 1;
            do {
                // Each pass takes the low bits as one digit and shifts in zeros unsigned; for
                // radix 16 shift is 4 and mask 15, so -1 yields sixteen 'f' digits.
                buf[--i] = Character.forDigit(((int) number) & mask, radix);
                number >>>= shift;
            } while (number != 0);
        } else {
            long q;
            if ((radix & 1) == 0) {
                // Even radix: halve the unsigned value first so the division
                // can be done with signed arithmetic.
                q = (number >>> 1) / (radix >>> 1);
            } else {
                q = divide(number, radix);
            }
            // Produces the last digit. For radix 10 and number -1, q is (2^63-1)/5 =
            // 1844674407370955161, so r = 18446744073709551615 - 18446744073709551610 = 5.
            long r = number - q * radix;
            buf[--i] = Character.forDigit((int) r, radix);
            number = q;
            // After one unsigned division q is non-negative, so the remaining digits come from
            // plain signed arithmetic.
            while (number > 0) {
                buf[--i] = Character.forDigit((int) (number % radix), radix);
                number /= radix;
            }
        }

        return new String(buf, i, (buf.length - i));
    }
	
	/**
	 * Divides dividend, treated as unsigned, by divisor; unsignedLong calls it only with a
	 * positive radix.
	 */
	public static long divide(long dividend, long divisor)
    {
		long result;
		if (divisor<0)
		{
			int compare = Long.compare(dividend,divisor);
			result = (compare < 0) ? 0 : 1;
			return result;
		}
		else
		{
			if (dividend >= 0) {
				return dividend / divisor;
			}
			// For a negative dividend, halve it unsigned, divide, double, then add 1 if the
			// remainder is still at least the divisor. For -1 divided by 3 this gives
			// 6148914691236517204 with remainder 3, so the result is 6148914691236517205.
			result = (((dividend>>>1) / divisor) << 1);
			long r = dividend - (result * divisor);
			return (result + ((Long.compare(r, divisor) >= 0) ? 1 : 0));
		}
    }
}
