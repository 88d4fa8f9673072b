/*
 * Declares, with no behaviour of its own, what a backing file system must provide: the home
 * directory, listings and status as XFileInfo, existence and write-permission checks, directory
 * creation, opening a path as a seekable ZalmerioHdfsDataInputStream, and making a File from a
 * source path and leaf name.
 */
package zalmerio.eye.media.dfs.hdfs;

import java.io.File;
import java.io.FileFilter;

import zalmerio.eye.media.XFileInfo;

public abstract class ZalmerioHdfsFileSystem {

	public abstract String getHomeDirectory() throws Exception;
	
	public abstract XFileInfo[] getFileList(String path, FileFilter filter);
	public abstract XFileInfo[] getList(String path, int mode);
	public abstract XFileInfo getFileStatus(String path);
	
	public abstract boolean exists(String path);
	
	public abstract boolean mkdirs(String path);
	
	public abstract ZalmerioHdfsDataInputStream open(String path);
	
	public abstract boolean hasWritePermissions(String path);
	
	public abstract File createHdfsFile(String sourcePath, String leafName);
	
}
