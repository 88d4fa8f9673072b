/*
 * Reads a binary security identifier at start and formats it as S-revision-authority-subauthority
 * text. init reads two header bytes to learn how many subauthorities follow and copies the whole
 * identifier. ConvertByteToStringSid then builds the string from that copy.
 */
package zalmerio.eye.data.util.evt.types;

import zalmerio.eye.data.util.evt.EvtByteArrayReader;
import zalmerio.eye.data.util.evt.EvtChunk;
import zalmerio.eye.data.util.evt.VarientType;
import zalmerio.eye.data.util.evt.nodes.RootNode;

public class SidType extends VarientType {
	
	/** pointer **/
	protected long pointer = 0;
	
	/** Root Node **/
	protected RootNode root = null;

	/** Constructor **/
	public SidType() {
		super();
	}

	/** Constructor **/
	public SidType(EvtChunk chunk, int start, int length) {
		super(chunk, start, length);
	}
	
	/** Constructor **/
	public SidType(EvtChunk chunk, int start, int length, int context) {
		super(chunk, start, length, context);
	}

	/**
	 * Method to initialize
	 */
	@Override
	public void init() throws Exception {
		EvtByteArrayReader reader = chunk.getReader();
		reader.setOffset(start);
		// The first byte is skipped here and read again from the copied bytes during formatting.
		reader.readByte();
		int elements = reader.readByte();
		// Eight header bytes plus four per subauthority, so a count of 5 gives a 28-byte buffer.
		byte[] bytes = new byte[(8)+(4*elements)];
		// After the two single-byte reads, getOffset()-2 equals start, so the copy begins at the
		// header again.
		reader.readBytes(reader.getOffset()-2,bytes);
		string = ConvertByteToStringSid(bytes);
	}
	
	/**
	 * Bytes 01 01 00 00 00 00 00 05 12 00 00 00 produce "S-1-5-18".
	 */
	private String ConvertByteToStringSid(byte[] sidBytes) throws Exception {
	    // An empty array yields an empty string.
	    if (sidBytes.length == 0) return "";
	    
	    StringBuffer strSid = new StringBuffer();
	    
	    strSid.append("S-");
	    
	    int first = (int)sidBytes[0] & 0xFF;
	    strSid.append(first);
	    int count = sidBytes[1] & 0x102;
	 
	    // Bytes 2 to 7 form the authority with the most significant byte first, so 00 00 00 00 00
	    // 05 gives 5.
	    long iVal = (((long)sidBytes[7] & 0xFF)) 
	              + (((long)sidBytes[6] & 0xFF) << 8) 
	              + (((long)sidBytes[5] & 0xFF) << 16) 
	              + (((long)sidBytes[4] & 0xFF) << 24)
	              + (((long)sidBytes[3] & 0xFF) << 32)
	              + (((long)sidBytes[2] & 0xFF) << 40);
	    
	    iVal = 0x000000FFFFFFFFFFL & iVal;
	    
	    strSid.append("-");
	    strSid.append(iVal);
	    
	    // Each 4-byte subauthority is built least significant byte first and printed through a
	    // long mask as unsigned, so FF FF FF FF gives 4294967295, not -1.
	    for (int i=8; i<sidBytes.length; i=i+4) {
	        int subauthority = ((int)sidBytes[i+0] & 0xFF) 
	                         + (((int)sidBytes[i+1] & 0xFF) << 8) 
	                         + (((int)sidBytes[i+2] & 0xFF) << 16) 
	                         + (((int)sidBytes[i+3] & 0xFF) << 24);
	        
	        strSid.append("-");
	        strSid.append(subauthority & 0xffffffffL);
	    }
	 
	    return strSid.toString();
	}
	
}
