/*
 * Answers directory listings, status queries, existence checks, directory creation and stream
 * opening against a single Hadoop FileSystem given at construction, and turns Hadoop FileStatus
 * objects into XFileInfo records. A listing can be narrowed by a mode number, turned into a
 * PathFilter by createPathFilterFromXFileInfoMode, or by a java.io.FileFilter wrapped in
 * DefaultZalmerioHdfsPathFilter. Both filters look up each entry's status again. Most failures are
 * printed and turned into null or false rather than thrown. Permission checks and file objects are
 * delegated to HdfsFile bound to the same FileSystem.
 */
package zalmerio.eye.media.dfs.hdfs.impl;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.dfs.hdfs.HdfsFile;
import zalmerio.eye.media.dfs.hdfs.ZalmerioHdfsDataInputStream;
import zalmerio.eye.media.dfs.hdfs.ZalmerioHdfsFileSystem;

public class DefaultZalmerioHdfsFileSystem extends ZalmerioHdfsFileSystem {
    /**
     * Hadoop file system every method works against. It is also handed to the filters and HdfsFile
     * objects created here.
     */
    protected FileSystem fs;
    
    public DefaultZalmerioHdfsFileSystem(FileSystem fs) {
	super();
	this.fs = fs;
    }

    public XFileInfo[] getList(String directory, int mode) {
        PathFilter pathFilter = null;
        // mode 1 lists directories only, mode 2 files only; any other mode lists everything
        if(mode == 1 || mode == 2) {
            pathFilter = createPathFilterFromXFileInfoMode(mode);
        }
	// Other modes reach getList with a null filter, so everything is listed; e.g. mode 0 or 5
	// lists all entries.
	return getList(directory, mode, pathFilter);
    }

    protected XFileInfo[] getList(
				  String directory,
				  int mode,
				  PathFilter pathFilter) {
        try {
            Path hdfsDir = new Path(directory);
            FileStatus[] fileStatuses;
            if(pathFilter != null) {
                // listStatus applies the filter, and the mode filter issues one extra
                // getFileStatus per child.
                fileStatuses = fs.listStatus(hdfsDir, pathFilter);
            } else {
                fileStatuses = fs.listStatus(hdfsDir);
            }
            if(fileStatuses != null) {
                XFileInfo[] xfileInfos = new XFileInfo[fileStatuses.length];
                for(int i = 0; i < fileStatuses.length; i++) {
                    XFileInfo xfileInfo = new XFileInfo();
                    xfileInfo.setName(fileStatuses[i].getPath().getName());
                    xfileInfo.setLastupdate(fileStatuses[i].getModificationTime());
                    xfileInfo.setSize(fileStatuses[i].getLen());
                    // The directory gets a trailing slash unless it is the root; e.g. "/logs" is
                    // stored as "/logs/" while "/" stays "/".
                    String dir = directory.equals("/") ? directory : directory + "/";
                    xfileInfo.setDirectory(dir);
                    xfileInfo.setIsDirectory(fileStatuses[i].isDirectory());
                    xfileInfos[i] = xfileInfo;
                }
                return xfileInfos;
            }
	    // Null both here and on IOException, while an empty directory gives an empty array.
	    return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
	
    }

    public String getHomeDirectory() throws Exception {
	Path path = fs.getHomeDirectory();
	if(path != null) {
	    // Returns the full URI string, which may include scheme and authority, or null if fs gives
	    // no home path.
	    return path.toUri().toString();
	}
	return null;
    }

    public XFileInfo[] getFileList(String directory, FileFilter fileFilter) {
        PathFilter pathFilter = null;
        if(fileFilter != null) {
            // The path filter turns each entry into a MediaFile before the FileFilter sees it. A
            // null FileFilter lists everything.
            pathFilter = new DefaultZalmerioHdfsPathFilter(fs, fileFilter);
        }
        try {
            Path hdfsDir = new Path(directory);
            FileStatus[] fileStatuses;
            if(pathFilter != null) {
                fileStatuses = fs.listStatus(hdfsDir, pathFilter);
            } else {
                fileStatuses = fs.listStatus(hdfsDir);
            }
            if(fileStatuses != null) {
                XFileInfo[] xfileInfos = new XFileInfo[fileStatuses.length];
                for(int i = 0; i < fileStatuses.length; i++) {
                    XFileInfo xfileInfo = new XFileInfo();
                    xfileInfo.setName(fileStatuses[i].getPath().getName());
                    xfileInfo.setLastupdate(fileStatuses[i].getModificationTime());
                    xfileInfo.setSize(fileStatuses[i].getLen());
                    // Same trailing-slash rule and XFileInfo fields as getList.
                    String dir = directory.equals("/") ? directory : directory + "/";
                    xfileInfo.setDirectory(dir);
                    xfileInfo.setIsDirectory(fileStatuses[i].isDirectory());
                    xfileInfos[i] = xfileInfo;
                }
		return xfileInfos;
            }
	    return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    protected PathFilter createPathFilterFromXFileInfoMode(final int mode) {

        return new PathFilter() {
            public boolean accept(Path path) {
                try {
                    // Mode 0 accepts without a status lookup. Modes 1 and 2 check the entry's
                    // directory flag, and any other mode rejects everything.
                    if(mode == 0) {
                        return true;
                    }
                    FileStatus fileStatus = fs.getFileStatus(path);
                    if(mode == 1) {
                        return fileStatus.isDirectory();
                    }
                    if(mode == 2) {
                        return !fileStatus.isDirectory();
                    }
                    return false;
                } catch (IOException e) {
                    // A status failure on one entry rejects only that entry instead of failing the
                    // whole listing.
                    e.printStackTrace();
                    return false;
                }
            }
        };
    }

    public XFileInfo getFileStatus(String path) {
        FileStatus fileStatus = null;
        try {
            fileStatus = fs.getFileStatus(new Path(path));
            if(fileStatus == null) {
                return null;
            }
            XFileInfo xFileInfo = new XFileInfo();
            // Only the directory flag and size are filled in; name, update time and directory are
            // not set here.
            xFileInfo.setIsDirectory(fileStatus.isDirectory());
            xFileInfo.setSize(fileStatus.getLen());
            return xFileInfo;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean exists(String file) {
	Path path = new Path(file);
	try {
	    return fs.exists(path);
	} catch (IOException e) {
            e.printStackTrace();
	}

	return false;
    }

    public boolean mkdirs(String directory) {
	Path path = new Path(directory);
	try {
	    return fs.mkdirs(path);
	} catch (IOException e) {
            e.printStackTrace();
	}

	return false;
    }

    public ZalmerioHdfsDataInputStream open(String file) {
        DefaultZalmerioHdfsDataInputStream fis = null;
        try {
            Path path = new Path(file);
            FSDataInputStream fsdis = fs.open(path);
            // If opening or wrapping fails, the error is printed and null is returned. The caller
            // owns a non-null stream and must close it.
            fis = new DefaultZalmerioHdfsDataInputStream(fsdis);
        } catch (Exception e) {
            e.printStackTrace();
        }

	return fis;
    }

    public boolean hasWritePermissions(String directory) {
	HdfsFile file = new HdfsFile(this.fs, directory);
	// True when the user, group or other class holds write on the entry, per HdfsFile.canWrite;
	// false if its status cannot be read.
	return file.canWrite();
    }

    public File createHdfsFile(String parent, String fileName) {
	if(parent != null) {
	    // With a null parent, fileName is taken as the whole path.
	    return new HdfsFile(this.fs, parent, fileName);
	}
	return new HdfsFile(this.fs, fileName);
    }
}
