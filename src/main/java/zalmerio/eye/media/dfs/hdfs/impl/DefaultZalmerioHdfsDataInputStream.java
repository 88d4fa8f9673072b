/*
 * Forwards each of its stream operations to the FSDataInputStream it is given, which is also
 * passed to the superclass constructor. The stored reference is what each method calls, so reads,
 * seeks, positioned reads, buffer reads and closing all act on that one Hadoop stream.
 */
package zalmerio.eye.media.dfs.hdfs.impl;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.EnumSet;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.ReadOption;
import org.apache.hadoop.io.ByteBufferPool;

import zalmerio.eye.media.dfs.hdfs.ZalmerioHdfsDataInputStream;

public class DefaultZalmerioHdfsDataInputStream extends ZalmerioHdfsDataInputStream {
    /**
     * The wrapped stream, set once in the constructor and used by every method.
     */
    protected FSDataInputStream fsdis = null;
	
    public DefaultZalmerioHdfsDataInputStream(FSDataInputStream fsdis) throws Exception {
	super(fsdis);
	this.fsdis = fsdis;
    }
    
    public boolean equals(Object obj) {
	// Equal to itself or to whatever the wrapped stream equals, such as that stream itself.
	// hashCode also delegates to the wrapped stream.
	return obj == this || fsdis.equals(obj);
    }

    public int available() throws IOException {
        return fsdis.available();
    }

    public void close() throws IOException {
        fsdis.close();
    }

    public FileDescriptor getFileDescriptor() throws IOException {
        return fsdis.getFileDescriptor();
    }

    public long getPos() throws IOException {
        return fsdis.getPos();
    }

    public InputStream getWrappedStream() {
        return fsdis.getWrappedStream();
    }

    public int read() throws IOException {
        return fsdis.read();
    }

    public int hashCode() {
        return fsdis.hashCode();
    }

    public void mark(int readlimit) {
        fsdis.mark(readlimit);
    }

    public boolean markSupported() {
        return fsdis.markSupported();
    }

    public int read(ByteBuffer buf) throws IOException {
        return fsdis.read(buf);
    }

    public ByteBuffer read(
                           ByteBufferPool arg0,
                           int arg1,
                           EnumSet<ReadOption> arg2)
        throws IOException,
               UnsupportedOperationException {
        // Buffers obtained from these pool-based reads must be handed back through releaseBuffer.
        return fsdis.read(arg0, arg1, arg2);
    }

    public final ByteBuffer read(ByteBufferPool bufferPool, int maxLength)
        throws IOException,
               UnsupportedOperationException {
        return fsdis.read(bufferPool, maxLength);
    }

    public int read(long position, byte[] buffer, int offset, int length)
        throws IOException {
        // Positioned reads and readFully take an absolute offset and leave the current position,
        // as reported by getPos, unchanged.
        return fsdis.read(position, buffer, offset, length);
    }

    public void readFully(long position, byte[] buffer, int offset, int length)
        throws IOException {
        fsdis.readFully(position, buffer, offset, length);
    }

    public void readFully(long position, byte[] buffer) throws IOException {
        fsdis.readFully(position, buffer);
    }

    public void releaseBuffer(ByteBuffer arg0) {
        fsdis.releaseBuffer(arg0);
    }

    public long skip(long n) throws IOException {
        return fsdis.skip(n);
    }

    public void reset() throws IOException {
        fsdis.reset();
    }

    public void seek(long desired) throws IOException {
        // Moves the position used by read() and skip. seekToNewSource instead asks for a different
        // replica at targetPos.
        fsdis.seek(desired);
    }

    public boolean seekToNewSource(long targetPos) throws IOException {
        return fsdis.seekToNewSource(targetPos);
    }

    public void setDropBehind(Boolean arg0)
        throws IOException,
               UnsupportedOperationException {
        // These hints pass straight through, and the wrapped stream may throw
        // UnsupportedOperationException if it cannot honour them.
        fsdis.setDropBehind(arg0);
    }

    public void setReadahead(Long arg0)
        throws IOException,
               UnsupportedOperationException {
        fsdis.setReadahead(arg0);
    }

    public String toString() {
        return fsdis.toString();
    }
    
}
