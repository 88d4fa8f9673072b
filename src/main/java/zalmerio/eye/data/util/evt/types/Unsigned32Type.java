/*
 * Reads a 4-byte unsigned integer at start with readUInt and stores its decimal text, fixing
 * length at 4.
 */
package zalmerio.eye.data.util.evt.types;

import zalmerio.eye.data.util.evt.EvtByteArrayReader;
import zalmerio.eye.data.util.evt.EvtChunk;
import zalmerio.eye.data.util.evt.VarientType;

public class Unsigned32Type extends VarientType {

	public Unsigned32Type() {
		super();
	}

	public Unsigned32Type(EvtChunk chunk, int start, int length) {
		super(chunk, start, length);
	}
	
	public Unsigned32Type(EvtChunk chunk, int start, int length, int context) {
		super(chunk, start, length, context);
	}

	@Override
	public void init() throws Exception {
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);
		// A long holds the result so values above Integer.MAX_VALUE, up to 4294967295, keep their
		// size.
		long l = reader.readUInt();
		string = String.valueOf(l);
		length = 4;
	}
	
}
