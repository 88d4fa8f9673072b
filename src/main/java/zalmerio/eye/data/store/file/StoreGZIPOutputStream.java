/*
 * GZIP output stream that sets its deflater level when built and lets callers change it later.
 * Both constructors apply the same level to the inherited deflater, and setLevel changes it for
 * data written after the call.
 */
package zalmerio.eye.data.store.file;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

public class StoreGZIPOutputStream extends GZIPOutputStream {
	
	protected int DEFAULT_COMPRESSION_LEVEL = Deflater.DEFAULT_COMPRESSION;

	public StoreGZIPOutputStream(OutputStream out) throws IOException {
		super(out);
		// Field initializers run after super(out) returns, so the field already holds
		// Deflater.DEFAULT_COMPRESSION here.
		def.setLevel(DEFAULT_COMPRESSION_LEVEL);
		System.out.println("Setting compression level to "+ DEFAULT_COMPRESSION_LEVEL);
	}
	
	public StoreGZIPOutputStream(OutputStream out, int size) throws IOException {
		super(out, size);
		def.setLevel(DEFAULT_COMPRESSION_LEVEL);
	}
	
	/**
	 * Passes the level straight to the deflater; Deflater accepts -1 or 0 to 9 and throws
	 * IllegalArgumentException otherwise.
	 */
	public void setLevel(int level) {
		def.setLevel(level);
	}
}
