/*
 * Reads raw bytes from a chunk and stores them as the hex text that bytesToHex produces.
 */
package zalmerio.eye.data.util.evt.types;

import zalmerio.eye.data.util.evt.EvtByteArrayReader;
import zalmerio.eye.data.util.evt.EvtChunk;
import zalmerio.eye.data.util.evt.VarientType;

public class BinaryDataType extends VarientType {

	public BinaryDataType() {
		super();
	}

	public BinaryDataType(EvtChunk chunk, int start, int length) {
		super(chunk, start, length);
	}
	
	public BinaryDataType(EvtChunk chunk, int start, int length, int context) {
		super(chunk, start, length, context);
	}

	@Override
	public void init() throws Exception {
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);
		int len = length;
		// With context 0x00 a 4-byte size prefix is read and length becomes size plus 4, so 16
		// gives 20; any other context uses the caller's length as the byte count.
		if(context == 0x00){
			len = reader.readInt();
			length = len+4;
		}
		byte[] bytes = new byte[len];
		reader.readBytes(bytes);
		string = EvtByteArrayReader.bytesToHex(bytes);
	}
	
}
