package zalmerio.eye.data.store.file;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * StoreOutput over an object stream. Strings are written as objects, so a reader takes them back
 * with readObject, as it does for records written by the object stream directly.
 */
public class StoreOutputStream implements StoreOutput {

	protected ObjectOutputStream out;

	public StoreOutputStream(ObjectOutputStream out) {
		this.out = out;
	}

	public void writeByte(int value) throws IOException {
		out.writeByte(value);
	}

	public void writeInt(int value) throws IOException {
		out.writeInt(value);
	}

	public void writeLong(long value) throws IOException {
		out.writeLong(value);
	}

	public void writeString(String value) throws IOException {
		out.writeObject(value);
	}

	/**
	 * Closes the object stream and the streams under it.
	 */
	public void close() throws IOException {
		out.close();
	}
}
