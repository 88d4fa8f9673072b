/*
 * Byte-level pointer moves plus length and BOM queries, through which a line reader walks file
 * data forwards and backwards.
 */
package zalmerio.eye.data.inputs.io;

import java.io.IOException;

public interface LinearLineBytesReader {
	byte readByte() throws IOException;
	byte prevByte() throws IOException;
	byte readByte0() throws IOException;
	void seek(long pos) throws IOException;
	long getPointer() throws IOException;
	long length() throws IOException;
	int read(byte[] bytes) throws IOException;
	long getLastLength();
	int getUpdatedBomChars(boolean forwardReadingOnly);
	
}
