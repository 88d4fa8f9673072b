/*
 * Exposes a collection file as append-only output: writes go to the DataOutputStream field os,
 * while read, skipBytes and getFilePointer answer -1 and isSeekSupported answers false. length
 * adds the bytes written through os to the size already on disk. When enableSeek is set, seek
 * closes the stream, hands the file and position to HdfsUtil.cropFile and runs setFile again.
 * setFile closes any stream it still holds before the file is reused.
 */
package zalmerio.eye.media.dfs.hdfs;

import com.zalmerio.logcollection.data.writers.CollectionFileWriter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class HdfsCollectionFileWriter extends CollectionFileWriter {

	protected File file;
	protected DataOutputStream os = null;
	/**
	 * Off by default, which makes seek do nothing; isSeekSupported reports false whatever this
	 * holds.
	 */
	protected boolean enableSeek = false;
	
	protected final static Logger log = Logger.getLogger(HdfsCollectionFileWriter.class);
	

	public HdfsCollectionFileWriter(File file) throws Exception {
		setFile(file);
	}
	
	protected void setFile(File file) throws Exception
	{
		this.file = file;
		// A failure to close the old stream is logged and swallowed, so the switch to the new file
		// still completes.
		if (os != null)
		{
			try
			{
				os.close();
			}
			catch (Exception e)
			{
				log.error("Failed to close output stream for file " + file, e);
			}
		}
		
		if (file.exists()) {
		}
	}

	@Override
	public boolean isSeekSupported() {
		return false;
	}
	
	@Override
	public void close() throws IOException {
		os.close();
	}

	@Override
	public long getFilePointer() throws IOException {
		return -1;
	}

	@Override
	public long length() throws IOException {
		// os.size() counts the bytes written through this stream, so a 100-byte file with 20 bytes
		// written gives 120.
		return os.size() + file.length();
	}

	@Override
	public int read() throws IOException {
		return -1;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return -1;
	}

	@Override
	public int read(byte[] b) throws IOException {
		return -1;
	}

	@Override
	public void seek(long pos) throws IOException {
		// Only a position below the current length acts: for length 120, seek(50) proceeds, while
		// seek(120) or any larger value is ignored.
		if (enableSeek && pos < length())
		{
			close();
			HdfsUtil.cropFile(file, pos);
			try
			{
				setFile(file);
			}
			catch (Exception e)
			{
				log.error("Failed to set file " + file, e);
			}
		}
	}

	@Override
	public void setLength(long newLength) throws IOException {
	}

	@Override
	public int skipBytes(int n) throws IOException {
		return -1;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		os.write(b,off,len);
	}

	@Override
	public void write(byte[] b) throws IOException {
		os.write(b);
	}

	@Override
	public void write(int b) throws IOException {
		os.write(b);		
	}

}
