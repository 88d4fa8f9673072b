package zalmerio.middleware.bl.manager.administration.comps.filebrowse.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.File;

import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.commons.PlainModel;
import zalmerio.middleware.bl.commons.data.DataType;
import zalmerio.middleware.bl.manager.addata.pojo.FileLocation;

/**
 * Contains Information about a file or folder Is mainly used on Filebrowse page
 */
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class FileInfo extends PlainModel {

    private static final long serialVersionUID = -7558672300332908004L;
    private String path;
    private long lastModified;
    private long size;
    private boolean isDirectory;
    
    protected boolean isUnixStyle = true;

    public FileInfo() {

    }

    public FileInfo(final String id, final String name, final String path, final boolean isDirectory) {
        // Every character that is not a letter, digit or underscore becomes an underscore, so
        // "my-dir.log" yields the id "my_dir_log". A null id throws here.
        super(id.replaceAll("[^\\w]", "_"), name, null);
        this.path = path;
        this.isDirectory = isDirectory;

        // a backslash in the path means a Windows style path
        isUnixStyle = (path.indexOf("\\") == -1);

    }

    /**
     * Size -1 means the size is unknown and is shown as an empty string.
     */
    public FileInfo(final String id, final String name, final String path, final long lastModified, final long size, final boolean isDirectory) {
        this(id, name, path, isDirectory);
        this.lastModified = lastModified;
        this.size = size;

    }

    /**
     * @return the size
     */
    public long getSize() {
        return this.size;
    }

    /**
     * Directories and an unknown size (-1) give an empty string rather than a formatted size.
     */
    public String getSizeFormated() {
        if (size == -1 || isDirectory()) {
            return "";
        }

        return ZalmerioUtil.formatSize(getSize());
    }

    /**
     * @param size the size to set
     */
    public void setSize(final long size) {
        this.size = size;
    }

    /**
     * @return whether or not it is a directory
     */
    public boolean isDirectory() {
        return this.isDirectory;
    }

    /**
     * Sets whether or not it is a directory
     * 
     * @param isDirectory
     *            whether it is a directory
     */
    public void setDirectory(final boolean isDirectory) {
        this.isDirectory = isDirectory;
    }

    @JsonIgnore
    public boolean isALeafNode() {
        return !isDirectory();
    }

    /**
     * Returns the parent folder of the path, or null when the path is null or has no parent. For
     * Unix style paths, backslashes added by java.io.File on Windows hosts are turned back into
     * slashes.
     */
    public String getDirectory() {
        String result = path;

        if (result != null) {

            result = new File(result).getParent();

            // isUnixStyle is fixed in the constructor and is not updated by setPath, so a path set
            // later keeps the old style.
            if (isUnixStyle && result != null)
                result = result.replaceAll("\\\\", "/");
        }

        return result;
    }

    /**
     * @return the path
     */
    public String getPath() {
        return this.path;
    }

    /**
     * @param path
     *            The path to set
     */
    public void setPath(final String path) {
        this.path = path;
    }

    /**
     * Anything that is not a directory is reported as a Log, not as a generic file.
     */
    public String getType() {
        DataType type = (isDirectory()) ? DataType.Folder : DataType.Log;
        return type.toString();
    }

    /**
     * @return the modtime
     */
    public long getLastModified() {
        return this.lastModified;
    }

    /**
     * @param modtime
     *            the modtime to set
     */
    public void setLastModified(final long modtime) {
        this.lastModified = modtime;
    }

    /**
     * Zero or negative timestamps are treated as unknown and give an empty string.
     */
    public String getLastModifiedFormated() {
        return (getLastModified() <= 0) ? "" : DateUtil.formatDate(getLastModified());
    }

    /**
     * Only the path is copied into the location; the other fields are left at their defaults.
     */
    @JsonIgnore
    public FileLocation getFileLocation() {
        FileLocation result = new FileLocation();

        result.setPath(getPath());

        return result;

    }

}
