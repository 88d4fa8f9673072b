/*
 * Reads the 4 bytes at this value's start offset in the chunk as a little-endian integer and
 * stores it as lowercase unsigned hexadecimal text with an "0x" prefix, fixing the length to 4.
 */
package zalmerio.eye.data.util.evt.types;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import zalmerio.eye.data.util.evt.EvtByteArrayReader;
import zalmerio.eye.data.util.evt.EvtChunk;
import zalmerio.eye.data.util.evt.VarientType;

public class HexInt32Type extends VarientType {
	

	public HexInt32Type() {
	}

	public HexInt32Type(	EvtChunk chunk,
							int start,
							int length) {
		super(chunk,start,length);
	}

	public HexInt32Type(	EvtChunk chunk,
							int start,
							int length,
							int context) {
		super(chunk,start,length,context);
	}

	@Override
	public void init() throws Exception {
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);
		byte[] bytes = new byte[4];
		reader.readBytes(bytes);
		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes, 0, 4);
		// Masking with 0xffffffffL keeps the value unsigned: bytes FF FF FF FF read as int -1
		// become 4294967295, rendered "0xffffffff".
		long asLong = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
		this.string = "0x"+Long.toString(asLong,16);
		// The length is set to 4 whatever length the constructor received.
		this.length = 4;
	}
}
