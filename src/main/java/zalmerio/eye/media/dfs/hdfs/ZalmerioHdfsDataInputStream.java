/*
 * Wraps an InputStream as a DataInputStream and requires subclasses to supply seek(pos) for moving
 * the read position.
 */
package zalmerio.eye.media.dfs.hdfs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class ZalmerioHdfsDataInputStream extends DataInputStream 
{
	
	public ZalmerioHdfsDataInputStream(InputStream in) {
		super(in);
	}

	public abstract void seek(long pos) throws IOException;

}
