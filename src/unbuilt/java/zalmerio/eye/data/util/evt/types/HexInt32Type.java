/*
 * Reads 4 raw bytes at start and stores them as hex text prefixed with "0x", with length 4.
 */
package zalmerio.eye.data.util.evt.types;

import zalmerio.eye.data.util.evt.EvtByteArrayReader;
import zalmerio.eye.data.util.evt.EvtChunk;
import zalmerio.eye.data.util.evt.VarientType;

public class HexInt32Type extends VarientType {

	public HexInt32Type() {
		super();
	}

	public HexInt32Type(EvtChunk chunk, int start, int length) {
		super(chunk, start, length);
	}
	
	public HexInt32Type(EvtChunk chunk, int start, int length, int context) {
		super(chunk, start, length, context);
	}

	@Override
	public void init() throws Exception {
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);
		byte[] bytes = new byte[4];
		reader.readBytes(bytes);
		// The bytes are copied raw rather than read as a number, so digit order comes from
		// bytesToHex with its true flag, not from readInt.
		string = "0x"+EvtByteArrayReader.bytesToHex(bytes,true);
		length = 4;
	}
	
}
