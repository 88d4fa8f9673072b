package com.zalmerio.logcollection.data.writers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The file a packet writer writes collected data to, as created by its location. This one reads
 * and writes a local file at random positions; locations whose media cannot seek (such as HDFS)
 * give a subclass that overrides every call.
 */
public class CollectionFileWriter {

	protected RandomAccessFile raf = null;

	/**
	 * For subclasses that write through their own stream.
	 */
	protected CollectionFileWriter() {
	}

	/**
	 * @param file the file to open
	 * @param mode the mode of RandomAccessFile, "r" or "rw" (creates the file when missing)
	 */
	public CollectionFileWriter(File file, String mode) throws IOException {
		raf = new RandomAccessFile(file, mode);
	}

	public boolean isSeekSupported() {
		return true;
	}

	public void close() throws IOException {
		raf.close();
	}

	public long getFilePointer() throws IOException {
		return raf.getFilePointer();
	}

	public long length() throws IOException {
		return raf.length();
	}

	public int read() throws IOException {
		return raf.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return raf.read(b, off, len);
	}

	public int read(byte[] b) throws IOException {
		return raf.read(b);
	}

	public void seek(long pos) throws IOException {
		raf.seek(pos);
	}

	public void setLength(long newLength) throws IOException {
		raf.setLength(newLength);
	}

	public int skipBytes(int n) throws IOException {
		return raf.skipBytes(n);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		raf.write(b, off, len);
	}

	public void write(byte[] b) throws IOException {
		raf.write(b);
	}

	public void write(int b) throws IOException {
		raf.write(b);
	}
}
