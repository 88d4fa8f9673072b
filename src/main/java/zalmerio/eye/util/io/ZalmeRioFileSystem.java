/*
 * Creates ZalmeRioFileWrapper objects for files. createOptimizeFile returns its argument
 * unchanged, and the one-argument getFileStore passes a fresh ZalmeRioFileStore to the
 * two-argument form.
 */
package zalmerio.eye.util.io;

import java.io.File;

import zalmerio.eye.data.util.ZalmeRioFileWrapper;

public class ZalmeRioFileSystem {

    public ZalmeRioFileWrapper createZalmeRioFile(File file) {
        return new ZalmeRioFileWrapper(file);
    }

    public ZalmeRioFileWrapper createZalmeRioFile(File file, String preffixDir) {
        return new ZalmeRioFileWrapper(file, preffixDir);
    }

    public ZalmeRioFileStore getFileStore(File file) throws Exception {
        return getFileStore(file, new ZalmeRioFileStore());
    }

    public ZalmeRioFileStore getFileStore(File file, ZalmeRioFileStore reusableFileStore) throws Exception {
        return null;
    }

    public File createOptimizeFile(File file) {
        return file;
    }
    
}
