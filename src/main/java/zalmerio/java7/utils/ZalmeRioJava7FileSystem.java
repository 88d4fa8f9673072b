/*
 * File-system factory that hands out ZalmeRioJava7FileWrapper objects for plain files and fills
 * disk-space figures for the volume holding a file.
 */
package zalmerio.java7.utils;

import java.io.File;
import java.nio.file.Path;

import zalmerio.eye.data.util.ZalmeRioFileWrapper;
import zalmerio.eye.util.io.ZalmeRioFileStore;
import zalmerio.eye.util.io.ZalmeRioFileSystem;

public class ZalmeRioJava7FileSystem extends ZalmeRioFileSystem {

	@Override
	public ZalmeRioFileWrapper createZalmeRioFile(File file, String prefixDir) {
		return new ZalmeRioJava7FileWrapper(file, prefixDir);
	}
	
	@Override
	public ZalmeRioFileWrapper createZalmeRioFile(File file){
		return new ZalmeRioJava7FileWrapper(file);
	}
	
	
	@Override
	public ZalmeRioFileStore getFileStore (File file, ZalmeRioFileStore reusableFileStore) throws Exception{
		if (file == null){
			return null;
		}
		
		ZalmeRioFileStore result = reusableFileStore;
		
		if (result == null){
			result = new ZalmeRioFileStore();
		}
		
		
		Path path = file.toPath();
		Path root = path.getRoot();
	    result.setTotal(file.getTotalSpace());
	    result.setFree(file.getFreeSpace());
	    result.setUsage(result.getTotal() - result.getFree());
	
	    // Relative paths have no root, so the root path is left null for them.
	    result.setRootPath(root == null? null : root.toFile().getAbsolutePath());
	    
		return result;
	}

	@SuppressWarnings("resource")
	@Override
	public File createOptimizeFile(File file) {
		return new ZalmeRioJava7FileWrapper(file);
		
	}
	
}
