/*
 * Reads an 8-byte timestamp at start and stores it as decimal text of milliseconds, with length
 * set to 8.
 */
package zalmerio.eye.data.util.evt.types;

import zalmerio.eye.data.util.evt.EvtByteArrayReader;
import zalmerio.eye.data.util.evt.EvtChunk;
import zalmerio.eye.data.util.evt.VarientType;

public class FileTimeType extends VarientType {

	public FileTimeType() {
		super();
	}

	public FileTimeType(EvtChunk chunk, int start, int length) {
		super(chunk, start, length);
	}
	
	public FileTimeType(EvtChunk chunk, int start, int length, int context) {
		super(chunk, start, length, context);
	}

	@Override
	public void init() throws Exception {
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);
		long time = reader.readLong();
		// 100ns ticks since 1601 to milliseconds since 1970
		time = (time / 10000) - 11644473600000L;
		// Integer division drops leftover ticks before the offset is subtracted, so a raw value of
		// 116444736000000000 becomes "0".
		string = String.valueOf(time);
		length = 8;
	}
	
}
