/*
 * Reads 8 bytes at start as a long, reinterprets them as a double, and stores its decimal text
 * with length 8.
 */
package zalmerio.eye.data.util.evt.types;

import zalmerio.eye.data.util.evt.EvtByteArrayReader;
import zalmerio.eye.data.util.evt.EvtChunk;
import zalmerio.eye.data.util.evt.VarientType;

public class DoubleType extends VarientType {

	public DoubleType() {
		super();
	}

	public DoubleType(EvtChunk chunk, int start, int length) {
		super(chunk, start, length);
	}
	
	public DoubleType(EvtChunk chunk, int start, int length, int context) {
		super(chunk, start, length, context);
	}

	@Override
	public void init() throws Exception {
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);
		long l = reader.readLong();
		// longBitsToDouble keeps the bit pattern rather than converting the number, so bits
		// 0x3FF0000000000000 give 1.0, and NaN prints as "NaN".
		double d = Double.longBitsToDouble(l);
		string = String.valueOf(d);
		length = 8;
	}
	
}
