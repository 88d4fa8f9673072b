/*
 * Reads a file's total and free space into a file store, creating one if none is given, and
 * derives usage. It then climbs parent directories while each reports the same total space and
 * free space within 10 MB, and records the topmost as the root path.
 */
package zalmerio.java6.utils;

import java.io.File;

import zalmerio.eye.util.io.ZalmeRioFileStore;
import zalmerio.eye.util.io.ZalmeRioFileSystem;

public class ZalmeRioJava6FileSystem extends ZalmeRioFileSystem {

	
	public static final long SPACE_DIFF_FOR_ROOT = 1024 * 1024 * 10; // we take 10 MB
	
	@Override
	public ZalmeRioFileStore getFileStore(File file, ZalmeRioFileStore fs) throws Exception {
		if (file == null) return null;
		if (fs == null) fs = new ZalmeRioFileStore();
		fs.setTotal(file.getTotalSpace());
		fs.setFree(file.getFreeSpace());
		fs.setUsage(fs.getTotal() - fs.getFree());
		
		long uniqueDrviceId = fs.getTotal();
		
		File root = file.getAbsoluteFile();
		while (true) {
			File parent = root.getParentFile();
			if (parent == null)
				break;
			if (parent.getTotalSpace() != uniqueDrviceId)
				break;
			// A gap of up to 10 MB either way still counts as the same volume.
			long diff = parent.getFreeSpace() - fs.getFree();
			if (diff > SPACE_DIFF_FOR_ROOT || diff < -SPACE_DIFF_FOR_ROOT)
				break;
			root = parent;
		}
		
		if (root != null)
			fs.setRootPath(root.getAbsolutePath());
		return fs;
	}

}
