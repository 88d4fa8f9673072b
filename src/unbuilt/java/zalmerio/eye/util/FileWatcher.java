package zalmerio.eye.util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

import zalmerio.config.Configuration;

/**
 * File class used to keep track of changes to files.
 */
public class FileWatcher {

    /**
     * Change tracking is based on the newest lastModified across these files. Any different value
     * counts as a change, including an older one after a deletion.
     */
    protected File[] files;
    protected long lastChanged;
    protected FileFilter filter;
    protected boolean includeDirectoryModified = false;
    protected boolean includeSubDirs = false;
    protected long checkForChangePeriod = 0;
    protected long lastCheck = -1;

    /**
     * Default constructor
     */
    public FileWatcher() {
    }

    /**
     * Constructor with File specifying file to watch
     *
     * @param file Filename to start tracking the last modification of
     */
    public FileWatcher(String file) {
        this(new File(file));
    }

    /**
     * Constructor with File specifying file to watch
     *
     * @param file File for watching
     */
    public FileWatcher(File file) {
        setFile(file);
    }

    /**
     * Method to set file to watch for changes
     *
     * @param file File to watch
     */
    public void setFile(File file) {
        setFiles(new File[]{file});
    }

    /**
     * Method to set files to watch for changes
     *
     * @param files Files to watch
     */
    public void setFiles(File[] files) {
        this.files = files;
        updateLastChanged();
    }

    /**
     * Method to update record of last change
     */
    public void updateLastChanged() {
        lastChanged = getLastFilesChanged();
    }

    /**
     * Accessor to get most recently changed time stamp for files
     *
     * @return long of last changed timestamp
     */
    public long getLastFilesChanged() {
        return getLastFilesChanged(files);
    }

    /**
     * getLastFilesChanged used by isFileChanged to get last file change
     *
     * @param files - array of files to get last modify date for
     * @return long of time when one or all the files was modified, the last one of course
     */
    public long getLastFilesChanged(File[] files) {
        // Null or nonexistent files contribute nothing, and the result is 0 if none exist.
        long result = 0;
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].exists()) {
                if (files[i].isDirectory()) {
                    File[] dirFiles = null;
                    if (filter == null)
                        dirFiles = files[i].listFiles();
                    else
                        dirFiles = files[i].listFiles(filter);
                    if (dirFiles != null) {
                        ArrayList dirsList = new ArrayList();
                        for (int j = 0; j < dirFiles.length; j++) {
                            // With includeSubDirs set, subdirectories are scanned recursively
                            // instead of contributing their own time. The filter also limits which
                            // subdirectories are seen.
                            if (includeSubDirs && dirFiles[j].isDirectory())
                                dirsList.add(dirFiles[j]);
                            else if (dirFiles[j].lastModified() > result)
                                result = dirFiles[j].lastModified();
                        }
                        if (includeSubDirs && dirsList.size() > 0) {
                            long time = getLastFilesChanged((File[]) dirsList.toArray(new File[dirsList.size()]));
                            if (time > result)
                                result = time;

                        }
                    }

                    // Applies to every directory visited, including recursed subdirectories.
                    if (includeDirectoryModified && files[i].lastModified() > result)
                        result = files[i].lastModified();
                } else if (files[i].lastModified() > result) {
                    result = files[i].lastModified();
                }

            }
        }
        return result;
    }

    /**
     * Method to check for changes and set file system changes time if so.
     *
     * @param updateLastChanged Boolean set to true if the internal changed time should be updated
     * @return Boolean indication of file change
     */
    public boolean isFileChanged(boolean updateLastChanged) {
        // Within the period, false is returned without scanning, even if files changed. A period
        // of 0 or less checks on every call.
        if (this.checkForChangePeriod > 0) {
            long now = System.currentTimeMillis();

            // don't check again within the check for change period
            if (lastCheck > 0 && (now - lastCheck) < checkForChangePeriod) {
                return false;
            }
            lastCheck = now;
        }

        long changed = getLastFilesChanged();

        // Without updating, the same change is reported on every call.
        if (changed != lastChanged) {
            if (updateLastChanged)
                lastChanged = changed;
            return true;
        }

        return false;
    }

    public boolean isIncludeDirectoryModified() {
        return includeDirectoryModified;
    }

    public void setIncludeDirectoryModified(
            boolean includeDirectoryModified) {
        this.includeDirectoryModified = includeDirectoryModified;
    }

    public boolean isIncludeSubDirs() {
        return includeSubDirs;
    }

    public void setIncludeSubDirs(boolean includeSubDirs) {
        this.includeSubDirs = includeSubDirs;
    }

    public FileFilter getFilter() {
        return filter;
    }

    public void setFilter(FileFilter filter) {
        this.filter = filter;
    }

    public long getCheckForChangePeriod() {
        return checkForChangePeriod;
    }

    public void setCheckForChangePeriod(long checkForChangePeriod) {
        this.checkForChangePeriod = checkForChangePeriod;
        // -1 selects the configured fileWatcher.defaultCheckForChange, passed 1000 as its
        // fallback.
        if (checkForChangePeriod == -1)
            this.checkForChangePeriod = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("fileWatcher.defaultCheckForChange", 1000);

    }

    public void setDefaultCheckForChangePeriod() {
        this.checkForChangePeriod = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("fileWatcher.defaultCheckForChange", 1000);
    }

}
