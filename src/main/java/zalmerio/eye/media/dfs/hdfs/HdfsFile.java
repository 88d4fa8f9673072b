/*
 * Presents a path on a Hadoop FileSystem through the java.io.File API, so code written against
 * File can query, list, create, rename and delete entries held in that file system. Each
 * constructor stores the FileSystem and builds a Hadoop Path from the same arguments. Nearly every
 * override then forwards to fs with that path, usually catching IOException, printing it and
 * returning false, -1 or null. The three can* checks share getPermission, which reads the entry's
 * status once per call. The listFiles methods wrap each child back into an HdfsFile bound to the
 * same fs, so results can be walked further.
 */
package zalmerio.eye.media.dfs.hdfs;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;

public class HdfsFile extends File {
	private static final long serialVersionUID = -1752690371744333939L;
	/**
	 * File system that every operation below is sent to. setFs can swap it, and later calls then
	 * go to the new one while hdfsPath stays as it was.
	 */
	protected FileSystem fs;
	/**
	 * Hadoop path built from the constructor arguments. equals, hashCode, compareTo, getPath and
	 * toString all use it instead of the inherited java.io.File path.
	 */
	protected Path hdfsPath;
	
	public HdfsFile(FileSystem fs, File parent, String child) {
		// The super constructor also sets the plain java.io.File path from the same arguments.
		super(parent, child);
		this.fs = fs;
		// The child is joined to parent.getPath(), which for an HdfsFile parent is its hdfsPath
		// string; e.g. parent "/logs" and child "a.log" give "/logs/a.log".
		this.hdfsPath = new Path(parent.getPath(), child);
	}

	public HdfsFile(FileSystem fs, String parent, String child) {
		super(parent, child);
		this.fs = fs;
		this.hdfsPath = new Path(parent, child);
	}

	public HdfsFile(FileSystem fs, String pathname) {
		super(pathname);
		this.fs = fs;
		this.hdfsPath = new Path(pathname);
	}

	@Override
	public boolean canExecute() {
	        // getPermission returns null when the status lookup fails, for example for a missing
	        // path, and then false is returned instead of an exception.
	        FsPermission permission = this.getPermission();
	        if(permission != null) {
	            return this.hasExecutePermission(permission);
	        } 
	        return false;
	}
    
	@Override
	public boolean canRead() {
		FsPermission permission = this.getPermission();
		if(permission != null) {
			return  hasReadPermission(permission);
		} 
		return false;
	}
	
	@Override
	public boolean canWrite() {
		FsPermission permission = this.getPermission();
		if(permission != null) {
			return  hasWritePermission(permission);
		} 
		return false;
	}

	protected boolean hasReadPermission(FsPermission permission) {
        // Read is granted when the user, group or other class holds READ, READ_WRITE, READ_EXECUTE
        // or ALL, tried in that order; e.g. mode 004 fails the user and group checks and passes on
        // other.
        FsAction action = permission.getUserAction();
        if(action.equals(FsAction.ALL) || action.equals(FsAction.READ) || action.equals(FsAction.READ_EXECUTE) || action.equals(FsAction.READ_WRITE)) {
        	return true;
        }
        action = permission.getGroupAction();
        if(action.equals(FsAction.ALL) || action.equals(FsAction.READ) || action.equals(FsAction.READ_EXECUTE) || action.equals(FsAction.READ_WRITE)) {
        	return true;
        }
        action = permission.getOtherAction();
        if(action.equals(FsAction.ALL) || action.equals(FsAction.READ) || action.equals(FsAction.READ_EXECUTE) || action.equals(FsAction.READ_WRITE)) {
        	return true;
        }
        return false;
	}

	protected boolean hasWritePermission(FsPermission permission) {
        // Same three-class scan as for read, accepting WRITE, WRITE_EXECUTE, READ_WRITE or ALL;
        // e.g. mode 020 passes only on the group check.
        FsAction action = permission.getUserAction();
        if(action.equals(FsAction.ALL) || action.equals(FsAction.WRITE) || action.equals(FsAction.WRITE_EXECUTE) || action.equals(FsAction.READ_WRITE)) {
        	return true;
        }
        action = permission.getGroupAction();
        if(action.equals(FsAction.ALL) || action.equals(FsAction.WRITE) || action.equals(FsAction.WRITE_EXECUTE) || action.equals(FsAction.READ_WRITE)) {
        	return true;
        }
        action = permission.getOtherAction();
        if(action.equals(FsAction.ALL) || action.equals(FsAction.WRITE) || action.equals(FsAction.WRITE_EXECUTE) || action.equals(FsAction.READ_WRITE)) {
        	return true;
        }
        return false;
	}
	
	/**
	 * Any action that includes EXECUTE counts here.
	 */
	protected boolean hasExecutePermission(FsPermission permission) {
        FsAction action = permission.getUserAction();
        // Uses FsAction.implies, which tests bits, instead of the explicit action lists used for
        // read and write; the scan over user, group and other is the same.
        if(action.implies(FsAction.EXECUTE)) {
        	return true;
        }
        action = permission.getGroupAction();
        if(action.implies(FsAction.EXECUTE)) {
        	return true;
        }
        action = permission.getOtherAction();
        if(action.implies(FsAction.EXECUTE)) {
        	return true;
        }
        return false;
	}

	@Override
	public int compareTo(File pathname) {
		// Another HdfsFile is compared by its Hadoop path. Any other File is first turned into a
		// Path from its getPath() string.
		if(pathname instanceof HdfsFile) {
			return hdfsPath.compareTo(((HdfsFile)pathname).hdfsPath);
		}
		return hdfsPath.compareTo(new Path(pathname.getPath()));
	}

	@Override
	public boolean createNewFile() throws IOException {
		// fs.createNewFile's boolean is returned as is, and its IOException passes to the caller.
		return fs.createNewFile(hdfsPath);
	}

	@Override
	public boolean delete() {
		try {
			// The true flag deletes recursively, so a directory is removed together with
			// everything under it.
			return fs.delete(hdfsPath, true);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	@Override
	public void deleteOnExit() {
		try {
			// The path is only registered with fs; the deletion is carried out when that
			// FileSystem is closed.
			fs.deleteOnExit(hdfsPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equality, like hashCode, depends only on the path, so two HdfsFile objects on different
		// file systems with the same path are equal.
		if(obj instanceof HdfsFile) {
			return hdfsPath.equals(((HdfsFile)obj).hdfsPath);
		}
		return hdfsPath.equals(obj);
	}
	
	@Override
	public boolean exists() {
		try {
			return fs.exists(hdfsPath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	@Override
	public File getAbsoluteFile() {
		return this;
	}

	@Override
	public String getAbsolutePath() {
		return hdfsPath.toString();
	}
	
	@Override
	public File getCanonicalFile() throws IOException {
		// makeQualified adds fs's scheme and authority and resolves a relative path against fs's
		// working directory; the new HdfsFile shares this fs.
		return new HdfsFile(fs, hdfsPath.makeQualified(fs).toUri().toString());
	}

	@Override
	public String getCanonicalPath() throws IOException {
		return hdfsPath.makeQualified(fs).toUri().toString();
	}

	@Override
	public long getFreeSpace() {
		// Always -1; none of the space methods makes a call to fs.
		return -1;
	}

	@Override
	public String getName() {
		// Last path component, e.g. "a.log" for "/logs/app/a.log".
		return hdfsPath.getName();
	}
	
	@Override	    
	public String getParent() {
		// The parent's full path comes back. For example, "/logs/app/a.log" gives "/logs/app".
		// The root has no parent and gives null.
		Path parent = hdfsPath.getParent();
		return parent == null ? null : parent.toString();
	}
	
	@Override	    
	public File getParentFile() {
		return new HdfsFile(fs, hdfsPath.getParent().toUri().toString());
	}
	
	@Override	    
	public String getPath() {
		return hdfsPath.toString();
	}
	
	@Override	    
	public long getTotalSpace() {
		return -1;
	}

	@Override
	public long getUsableSpace() {
		return -1;
	}
	
	@Override
	public int hashCode() {
		return hdfsPath.hashCode();
	}
	
	@Override
	public boolean isAbsolute() {
		return hdfsPath.isAbsolute();
	}
	
	@Override
	public boolean isDirectory() {
		try {
			// A missing path makes getFileStatus throw, which lands in the catch and gives false.
			FileStatus fileStatus = fs.getFileStatus(hdfsPath);
			return fileStatus.isDir();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	@Override    
	public boolean isFile() {
		try {
			FileStatus fileStatus = fs.getFileStatus(hdfsPath);
			return !fileStatus.isDir();
		} catch (IOException e) {
			e.printStackTrace();
			return super.isDirectory();
		}
	}	
	
	@Override
	public boolean isHidden() {
		return false;
	}
	
	@Override
	public long lastModified() {
		try {
			FileStatus fileStatus = fs.getFileStatus(hdfsPath);
			// Modification time as fs reports it, in milliseconds since the epoch; -1 when the
			// status cannot be read.
			return fileStatus.getModificationTime();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	@Override
	public long length() {
		try {
			FileStatus fileStatus = fs.getFileStatus(hdfsPath);
			// Byte length of the entry; -1 when the status lookup fails.
			return fileStatus.getLen();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}	
	
	@Override
	public String[] list() {
		try {
			// Only the last component of each child path is kept, e.g. "/logs/a.log" becomes
			// "a.log". A null listing yields an empty array, while an IOException yields null.
			FileStatus[] fileStatuses = fs.listStatus(hdfsPath);
			ArrayList<String>fileNames = new ArrayList<String>();
			if(fileStatuses != null) {
				for(int i=0; i<fileStatuses.length; i++) {
					fileNames.add(fileStatuses[i].getPath().getName());
				}
			}
			return fileNames.toArray(new String[fileNames.size()]);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public String[] list(FilenameFilter filter) {
		String[] names = list();
		// A null listing or a null filter returns the unfiltered result as is. Otherwise
		// filter.accept is called with this object as the directory.
		if(names == null || filter == null) {
			return names;
		}
		ArrayList<String>fileNames = new ArrayList<String>();
		for(int i=0; i<names.length; i++) {
			if(filter.accept(this, names[i])) {
				fileNames.add(names[i]);
			}
		}
		return fileNames.toArray(new String[fileNames.size()]);
	}

	@Override
	public File[] listFiles() {
		try {
			FileStatus[] fileStatuses = fs.listStatus(hdfsPath);
			ArrayList<File>fileNames = new ArrayList<File>();
			if(fileStatuses != null) {
				for(int i=0; i<fileStatuses.length; i++) {
					// Each child is built from this object and its bare name, so its path is this
					// path plus the name and it uses the same fs.
					fileNames.add(new HdfsFile(fs, this, fileStatuses[i].getPath().getName()));
				}
			}
			return fileNames.toArray(new File[fileNames.size()]);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public File[] listFiles(FileFilter filter) {
		File[] files = listFiles();
		if(files == null || filter == null) {
			return files;
		}
		ArrayList<File>fileNames = new ArrayList<File>();
		for(int i=0; i<files.length; i++) {
			if(filter.accept(files[i])) {
				fileNames.add(files[i]);
			}
		}
		return fileNames.toArray(new File[fileNames.size()]);
	}
	
	@Override
	public File[] listFiles(FilenameFilter filter) {
		File[] files = listFiles();
		if(files == null || filter == null) {
			return files;
		}
		ArrayList<File>fileNames = new ArrayList<File>();
		for(int i=0; i<files.length; i++) {
			// The FilenameFilter receives this directory and the child's name.
			if(filter.accept(this, files[i].getName())) {
				fileNames.add(files[i]);
			}
		}
		return fileNames.toArray(new File[fileNames.size()]);
	}

	@Override
	public boolean mkdir() {
		try {
			// fs.mkdirs is used here too, so missing parent directories are created, just as in
			// mkdirs.
			return fs.mkdirs(hdfsPath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean mkdirs() {
		try {
			return fs.mkdirs(hdfsPath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}		
	
	@Override
	public boolean renameTo(File dest) {
		// Only another HdfsFile can be a destination, and any other File gets false without
		// touching fs. Both paths are resolved on this object's fs.
		if(dest instanceof HdfsFile) {
			Path destPath = ((HdfsFile)dest).hdfsPath;
			try {
				return fs.rename(hdfsPath, destPath);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}	
	
	protected FsPermission getPermission() {
		try {
			// One status lookup per call. Each can* method calls this anew, so every check goes
			// back to fs.
			FileStatus fileStatus = fs.getFileStatus(hdfsPath);
			return fileStatus.getPermission();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean setExecutable(boolean executable, boolean ownerOnly) {
		// The permission setters change nothing and always return false.
		return false;
	}
	
	@Override
	public boolean setExecutable(boolean executable) {
		return false;
	}
	
	@Override
	public boolean setLastModified(long time) {
		try {
			// The same time is written as both modification and access time.
			fs.setTimes(hdfsPath, time, time);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}	
	
	@Override
	public boolean setReadable(boolean readable, boolean ownerOnly) {
		return false;
	}		
	
	@Override
	public boolean setReadable(boolean readable) {
		return false;
	}			
	
	@Override
	public boolean setReadOnly() {
		return false;
	}	
	
	@Override	    
	public boolean setWritable(boolean writable, boolean ownerOnly) {		
		return false;
	}
	
	@Override
	public boolean setWritable(boolean writable) {
		return false;
	}		
	@Override
	public String toString() {
		return hdfsPath.toString();
	}	
	
	@Override
	public URI toURI() {
		return hdfsPath.toUri();
	}	
	
	public FileSystem getFs() {
		return fs;
	}

	public void setFs(FileSystem fs) {
		this.fs = fs;
	}

	public Path getHdfsPath() {
		return hdfsPath;
	}
}
