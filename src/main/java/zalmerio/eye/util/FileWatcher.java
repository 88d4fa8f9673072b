/*
 * Tracks the newest last-modified time across a set of files and directories and reports when it
 * differs from the recorded baseline. setFiles records a baseline at once. isFileChanged then
 * rescans, optionally throttled to one real scan per period, and can move the baseline forward. A
 * filter and two flags shape how directories are scanned. They are read at scan time, so setting
 * them after setFiles leaves the baseline computed without them until the next update.
 */
package zalmerio.eye.util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

import zalmerio.config.Configuration;

/**
 *
 * get the lastModified and also check that the file is changed
 *
 *
 */
public class FileWatcher
{
    /**
     * Configuration key for the default throttle period; when it is unset, 1000 ms is used.
     */
    public static final String FILE_WATCHER_DEFAULT_CHECK_FOR_CHANGE  = "fileWatcher.defaultCheckForChange";
    protected File[] files;
	/**
	 * Baseline: the newest timestamp found at the last update, or 0 when none of the files
	 * existed.
	 */
	protected long lastChanged;
	protected FileFilter filter  ;
	protected boolean includeDirectoryModified = false;
	protected boolean includeSubDirs = false;
	protected long checkForChangePeriod = 0; //check every 0ms . example: checkForChange = 10 seconds so the isChanged will call getLastFilesChanged method each 10 seconds and not every time

	/**
	 * Stays -1 until the first throttled scan, so the first call always scans.
	 */
	protected long lastCheck = -1;

	public FileWatcher()
	{

	}
	public FileWatcher(String file)
	{
		this(new File(file));
	}

	public FileWatcher(File file)
	{
		setFile(file);
	}

	public void setFile(File file)
	{
		setFiles(new File[]{file});
	}

	public void setFiles(File[] files)
	{
		this.files = files;
		updateLastChanged();
	}

	public void updateLastChanged()
	{
		lastChanged = getLastFilesChanged();
	}

	public long getLastFilesChanged()
	{
	   return getLastFilesChanged(files);
	}

	public long getLastFilesChanged(File[] files)
	{
		// Starting at 0 means missing files and empty folders add nothing; if nothing exists, the
		// result is 0.
		long result = 0;


		if(files!= null){

			for (File file : files)
			{
				if(!file.exists()){
					continue;
				}
				if(file.isDirectory()){

					// Only direct children are listed, through the filter when one is set.
					// listFiles gives null on an I/O error, and that directory then adds nothing.
					File[] dirFiles = filter==null? file.listFiles():file.listFiles(filter);
					if(dirFiles !=null){


						ArrayList<File> dirsList = new ArrayList<File>();
						for (File dirFile	: dirFiles){
							// Subdirectories also pass through the filter. With includeSubDirs
							// off, they count only by their own timestamp, like plain entries.
							if(includeSubDirs && dirFile.isDirectory()){ //we need to handle - in order to get the max modified date
								dirsList.add(dirFile);
								continue;
							}
							if(dirFile.lastModified() >  result){
								result = dirFile.lastModified();
							}
						}
						if(includeSubDirs && dirsList.size()>0){
							// The recursion applies the same filter and flags at every level, so
							// the result is the newest time anywhere in the tree.
							long time = getLastFilesChanged(dirsList.toArray(new File[0]));
							if(time >  result){
								result = time;
							}
						}
					}
					// A directory's own timestamp counts only when this flag is set.
					if(includeDirectoryModified && file.lastModified() >  result){
						result = file.lastModified();
					}
				} else if(file.lastModified() >  result) {
					result = file.lastModified();
				}
			}

		}
        return result;
	}

	/**
	 * Example: with a period of 1000 and the last scan at t=5000, a call at 5600 returns false
	 * without touching the disk, while a call at 6200 scans and sets lastCheck. Any difference
	 * counts as a change, including a file that vanished or a time that went backwards. With
	 * updateLastChanged false, the baseline stays put, so the same change is reported on every
	 * later scan.
	 */
	public boolean isFileChanged(boolean updateLastChanged)
	{
		if(checkForChangePeriod > 0){
			long now = System.currentTimeMillis();
			if(lastCheck > 0){
				if(now-lastCheck < checkForChangePeriod){
					return false;
				}
			}
			lastCheck = now;
		}

		long changed = getLastFilesChanged();
		if( changed  != lastChanged)
		{
			if(updateLastChanged){
				lastChanged  = changed;
			}

			return true;
		}
		return false;
	}

	public void setCheckForChangePeriod(long checkForChangePeriod) {
		// Only -1 selects the configured default. Any other value is stored as given, and zero or
		// a negative value turns throttling off.
		if(checkForChangePeriod == -1){
			this.checkForChangePeriod = Configuration.getInstance().getPropertiesManager().getPropertyAsLong(FILE_WATCHER_DEFAULT_CHECK_FOR_CHANGE, 1000);
		}else {
			this.checkForChangePeriod = checkForChangePeriod;
		}
	}
	public void setDefaultCheckForChangePeriod(){
		this.checkForChangePeriod = Configuration.getInstance().getPropertiesManager().getPropertyAsLong(FILE_WATCHER_DEFAULT_CHECK_FOR_CHANGE, 1000);
	}

	public FileFilter getFilter() {
		return filter;
	}

	public void setFilter(FileFilter filter) {
		this.filter = filter;
	}

	public boolean isIncludeDirectoryModified() {
		return includeDirectoryModified;
	}

	public void setIncludeDirectoryModified(boolean includeDirectoryModified) {
		this.includeDirectoryModified = includeDirectoryModified;
	}

	public boolean isIncludeSubDirs() {
		return includeSubDirs;
	}

	public void setIncludeSubDirs(boolean includeSubDirs) {
		this.includeSubDirs = includeSubDirs;
	}

	public long getCheckForChangePeriod() {
		return checkForChangePeriod;
	}
}
