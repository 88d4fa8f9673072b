package zalmerio.eye.data.store.file;

import java.io.IOException;

/**
 * Target that persistables write their data to in the compact store layout.
 */
public interface StoreOutput {

	public void writeByte(int value) throws IOException;

	public void writeInt(int value) throws IOException;

	public void writeLong(long value) throws IOException;

	public void writeString(String value) throws IOException;

	public void close() throws IOException;
}
