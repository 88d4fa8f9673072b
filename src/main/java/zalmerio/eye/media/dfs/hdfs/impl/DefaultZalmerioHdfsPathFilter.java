/*
 * Adapts a java.io.FileFilter into a Hadoop PathFilter, so listStatus can be filtered by code
 * written for local files. For each path, accept reads its status from fs, copies the name,
 * directory flag, modification time and length into a MediaFile, and lets the FileFilter decide. A
 * failed lookup rejects the path.
 */
package zalmerio.eye.media.dfs.hdfs.impl;

import java.io.FileFilter;
import java.io.IOException;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

import zalmerio.eye.data.log.external.MediaFile;

public class DefaultZalmerioHdfsPathFilter implements PathFilter {
    protected FileSystem fs;
    protected FileFilter fileFilter;
    
    public DefaultZalmerioHdfsPathFilter(
                                       FileSystem fs,
                                       FileFilter fileFilter) {
        this.fs = fs;
        this.fileFilter = fileFilter;
    }

    public boolean accept(Path path) {
        try {
            FileStatus fileStatus = fs.getFileStatus(path);
            if(fileStatus == null) {
                return false;
            }
            // Only the last path component is passed, so the FileFilter sees a bare name rather
            // than the full path.
            MediaFile mediaFile = new MediaFile(path.getName());
            mediaFile.setIsDirectory(fileStatus.isDirectory());
            mediaFile.setLastModified(fileStatus.getModificationTime());
            mediaFile.setLength(fileStatus.getLen());
            return fileFilter.accept(mediaFile);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
