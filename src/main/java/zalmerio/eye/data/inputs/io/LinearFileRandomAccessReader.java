/*
 * Reads a local file through a read-only RandomAccessFile opened in setFile, answering byte reads,
 * position, length and seeks directly from it.
 */
package zalmerio.eye.data.inputs.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.log4j.Logger;

public class LinearFileRandomAccessReader extends LinearFileReader {
    static Logger log = Logger.getLogger(LinearFileRandomAccessReader.class);

    protected RandomAccessFile racf;

    public LinearFileRandomAccessReader(File f) {
        super(f);
    }

    @Override
    public void setFile(File f) {
        super.setFile(f);
        try {
            // If opening fails, the error is only logged and racf keeps whatever value it held
            // before.
            racf = new RandomAccessFile(f, "r");
        } catch (IOException e) {
            log.error(e);
        }
    }

    @Override
    public byte readByte0() throws IOException {
        return -1;
    }

    @Override
    public byte readByte() throws IOException {
        // Once the pointer reaches the length, -1 is returned instead of reading past the end.
        if (getPointer() >= length()) {
            return -1;
        } else {
            return racf.readByte();
        }
    }

    @Override
    public int read(byte[] bytes) throws IOException {
        return racf.read(bytes);
    }

    @Override
    public long getPointer() throws IOException {
        return racf.getFilePointer();
    }

    @Override
    public long length() throws IOException {
        return racf.length();
    }

    @Override
    public void seek(long pos)
            throws IOException {
        racf.seek(pos);
    }

    /**
     * There is no view-mode state to update here.
     */
    @Override
    protected void updateByDataViewMode() {

    }
}
