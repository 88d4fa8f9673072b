/*
 * Holds the filtering and scanning settings for one synced directory: include and exclude patterns
 * for files and subdirectories, scan depth, a time window, tree condensing, suffixes to ignore and
 * patterns to keep, a key, sync and repository directories, a completion delay and a full-sync
 * flag. setConfiguration reads these from an element, and getConfiguration writes a
 * SyncLogsDirectory element, leaving out values that are null or still at their -1 defaults.
 * getFileFilterConfiguration turns a ScanFileFilter child or the exclude pattern into a
 * FileFilterConfiguration and adds a default date filter. The repository scan setting is either
 * read from the element or chained to an outer one through setParentLogsRepositoryScanConfig.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.helpers.DateFilterHelper;
import zalmerio.eye.automation.tasks.scan.ScanFileFilter;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * A sync logs directory configuration is defined by an xml element
 * called SyncLogsDirectory
 */
public class SyncLogsDirectoryConfiguration implements Serializable {
			
	private static final long serialVersionUID = 9010462929042480100L;
	
	//constants used to setup the sync task configuration
	public static final String SYNC_LOGS_DIRECTORY_TAG = "SyncLogsDirectory";
	public static final String SYNC_LOGS_DIRECTORY_SPELL_TAG = "SyncLogsDiretory";
	public static final String ATT_FILES_TO_INCLUDE = "filesToInclude";
	public static final String ATT_FILES_TO_EXCLUDE = "filesToExclude";
	public static final String ATT_DIRECTORIES_TO_INCLUDE = "directoriesToInclude";
	public static final String ATT_DIRECTORIES_TO_EXCLUDE = "directoriesToExclude";
	public static final String ATT_DIRECTORIES_TO_HIDE = "directoriesToHide";
	public static final String ATT_SUBDIRS_SCAN_LEVEL = "subdirsScanLevel";
	public static final String TIME_INTERVAL_ATT = "timeInterval";
	public static final String TIME_INTERVAL_UNIT_ATT = "timeIntervalUnit";
	public static final String CONDENSE_LOGS_TREE_ATT = "condenseLogsTree";
	public static final String FILE_SUFFIXES_TO_IGNORE_ATT = "fileSuffixesToIgnore";
	public static final String FILE_PATTERNS_TO_KEEP_ATT = "filePatternsToKeep";
	public static final String SYNC_DIRETORY_ATT = "syncDirectory";
	public static final String KEY_ATT = "key";
	public static final String REPOSITORY_DIRETORY_ATT = "repositoryDirectory";
	public static final String MARK_COMPLETED_TIME_ATT =  "markCompletedTime";
	public static final String FULL_SYNC_ATT = "fullSync";
	
	
	/**
	 * setConfiguration and getConfiguration neither read nor write these two filters; they are set
	 * only through their setters.
	 */
	protected FilenameFilter fileNameFilter = null;
	protected FileFilter fileFilter = null;
	
	/* Filtering options */
	protected String filesToInclude = ""; // files to look for (Ex: '*.log')
	protected String filesToExclude = ""; // files to ignore (Ex: '*.class')
	protected String directoriesToInclude = ""; // specifies the sub-directories to look files to (Ex: '**' - all)
	protected String directoriesToExclude = ""; // specifies the sub-directories to exclude files to look for (Ex: 'temp, error')
	protected String directoriesToHide = ""; /* Specifies the sub-directories from which files should not be processed, 
									  but which should be created to represent the real directory (useful for frameworks 
									  which write log files in nested directories, like Spring). */
	protected int subdirsScanLevel = 1000; // how many levels the task will traverse  
	/* Scanning optimization attributes */
	protected int timeInterval = -1; //specifies that directory will be scanned only for latest logs written in this period
	protected String timeIntervalUnit = null; //the unit used for a time interval
	
	protected boolean useFilter = false; // activates/deactivates filtering
	protected boolean useRegexForInclude = false;
	protected boolean useRegexForExclude = false;
	

	protected boolean condenseTree = false;

	/**
	 * When set, getFileFilterConfiguration builds its result from this filter instead of from
	 * filesToExclude alone.
	 */
	protected ScanFileFilter scanFileFilter = null;
		
	protected String fileSuffixesToIgnore = null; //File suffixes to ignore when scanning logs
	protected String filePatternsToKeep = null; //File patters to keep when scanning logs
		
	protected String repositoryDiretory = ""; // The log files repository directory
	protected String key = null; //Logs key (name, key could have been already defined at the node level)
	
	protected String syncDirectory = ""; // The sync directory is the current scanning folder
	
	/**
	 * Transient, so Java serialization leaves it out and a deserialized instance holds null here.
	 */
	protected transient LogsRespositoryScanConfiguration logsRepositoryScanConfig = null;
	
	protected boolean localScanConf = false; //local configuration for scan
	
	protected long markCompletedTime = -1; //how much time to mark a log as completed
	protected boolean fullSync = false;

	
	/**
	 * Overwrites each attribute-backed field, so an attribute missing from the element resets its
	 * field to the default passed here rather than keeping the earlier value. fullSync and the
	 * ScanFileFilter child are the exceptions.
	 */
	public void setConfiguration(Element elem) {
		// String attributes default to null, so a missing filesToInclude turns the initial empty
		// string into null, and getConfiguration then leaves that attribute out.
		setFilesToInclude(XMLUtil.getAttribute(elem, ATT_FILES_TO_INCLUDE, null));
		setFilesToExclude(XMLUtil.getAttribute(elem, ATT_FILES_TO_EXCLUDE, null));
		setDirectoriesToInclude(XMLUtil.getAttribute(elem, ATT_DIRECTORIES_TO_INCLUDE, null));
		setDirectoriesToExclude(XMLUtil.getAttribute(elem, ATT_DIRECTORIES_TO_EXCLUDE, null));
		setDirectoriesToHide(XMLUtil.getAttribute(elem, ATT_DIRECTORIES_TO_HIDE, null));
		// The numeric defaults match the field initialisers: 1000 scan levels, and -1 meaning no
		// time interval (here) or no completion time (markCompletedTime below).
		setSubdirsScanLevel(XMLUtil.getAttribute(elem, ATT_SUBDIRS_SCAN_LEVEL, 1000));
		setTimeInterval(XMLUtil.getAttribute(elem, TIME_INTERVAL_ATT, -1));
		setTimeIntervalUnit(XMLUtil.getAttribute(elem, TIME_INTERVAL_UNIT_ATT, null));
		setCondenseTree(XMLUtil.getAttribute(elem, CONDENSE_LOGS_TREE_ATT, false));
		setFileSuffixesToIgnore(XMLUtil.getAttribute(elem, FILE_SUFFIXES_TO_IGNORE_ATT, null));
		setFilePatternsToKeep(XMLUtil.getAttribute(elem, FILE_PATTERNS_TO_KEEP_ATT, null));
		setKey(XMLUtil.getAttribute(elem, KEY_ATT, null));
		// The repository directory defaults to an empty string rather than null, so
		// getConfiguration always writes it back.
		setRepositoryDiretory(XMLUtil.getAttribute(elem, REPOSITORY_DIRETORY_ATT, ""));		
		setMarkCompletedTime(XMLUtil.getAttribute(elem, MARK_COMPLETED_TIME_ATT, -1L));
		// A missing attribute keeps the current value; any value other than "true" clears it.
		setFullSync(XMLUtil.getAttribute(elem, FULL_SYNC_ATT, String.valueOf(isFullSync())).equalsIgnoreCase("true"));
		
		// A missing ScanFileFilter child keeps whichever filter was set before, unlike the
		// attributes above.
		Element e = XMLUtil.getFirstElementByTagName(elem, "ScanFileFilter");
		if (e != null) {
			ScanFileFilter scanFileFilter = new ScanFileFilter();
			scanFileFilter.setConfiguration(e);
			setScanFileFilter(scanFileFilter);
		}
		// Like the repository directory, the sync directory defaults to an empty string, so it is
		// always written back, even when empty.
		setSyncDirectory(XMLUtil.getAttribute(elem, SYNC_DIRETORY_ATT, ""));
		// localScanConf records whether this element supplied its own scan setting. A setting
		// created later by setParentLogsRepositoryScanConfig leaves it false.
		logsRepositoryScanConfig = LogsRespositoryScanConfiguration.createLogsRepositoryScanConfiguration(elem);
		localScanConf = logsRepositoryScanConfig != null;
	}
	
	/**
	 * useFilter together with the regex flags are not written, so they do not survive a write
	 * followed by a read.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(SYNC_LOGS_DIRECTORY_TAG);
		// Each string attribute is written only when non-null. An empty string is still written,
		// as an empty attribute.
		if (getFilesToInclude() != null) {
   		       elem.setAttribute(ATT_FILES_TO_INCLUDE, getFilesToInclude());
		}
		if (getFilesToExclude() != null) {
		       elem.setAttribute(ATT_FILES_TO_EXCLUDE, getFilesToExclude());
		}
		if (getDirectoriesToInclude() != null) {
		       elem.setAttribute(ATT_DIRECTORIES_TO_INCLUDE, getDirectoriesToInclude());
		}
		if (getDirectoriesToExclude() != null) {
		       elem.setAttribute(ATT_DIRECTORIES_TO_EXCLUDE, getDirectoriesToExclude());
		}
		if (getDirectoriesToHide() != null) {
		       elem.setAttribute(ATT_DIRECTORIES_TO_HIDE, getDirectoriesToHide());
		}
		
		if (getKey() != null) {
			elem.setAttribute (KEY_ATT, getKey());
		}
		
		// Scan depth and condenseLogsTree are written on every call, even at their defaults.
		elem.setAttribute(ATT_SUBDIRS_SCAN_LEVEL, String.valueOf(getSubdirsScanLevel()));
		
		// The interval and its unit are written together, and only when an interval is set; -1
		// leaves out both.
		if (timeInterval != -1) {
			elem.setAttribute(TIME_INTERVAL_ATT, String.valueOf(timeInterval));
			elem.setAttribute(TIME_INTERVAL_UNIT_ATT, timeIntervalUnit);
		}
		
		
		elem.setAttribute(CONDENSE_LOGS_TREE_ATT, String.valueOf(isCondenseTree()));
		if (getFileSuffixesToIgnore() != null) {
			elem.setAttribute (FILE_SUFFIXES_TO_IGNORE_ATT, getFileSuffixesToIgnore());
		}
		
		if (getFilePatternsToKeep() != null) {
			elem.setAttribute (FILE_PATTERNS_TO_KEEP_ATT, getFilePatternsToKeep());
		}
		// Only a true value is written.
		if (isFullSync())
			elem.setAttribute(FULL_SYNC_ATT, String.valueOf(true));
		
		// Written as a child element, matching the ScanFileFilter child that setConfiguration
		// reads.
		if (scanFileFilter != null) {
			Element e = scanFileFilter.getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}
		}
		
		if (getSyncDirectory() != null) {
			elem.setAttribute(SYNC_DIRETORY_ATT, getSyncDirectory());
		}
		
		if (getRepositoryDiretory() != null) {
			elem.setAttribute(REPOSITORY_DIRETORY_ATT, getRepositoryDiretory());
		}
		
		// Only a scan setting read from this directory's own element is written back. One created
		// by setParentLogsRepositoryScanConfig is not.
		if (localScanConf && logsRepositoryScanConfig != null) {
			Element e = logsRepositoryScanConfig.getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}
		}
		
		// -1 means no completion time, so the attribute is left out, and reading the element back
		// yields -1 again.
		if (markCompletedTime != -1) {
			elem.setAttribute (MARK_COMPLETED_TIME_ATT, String.valueOf(markCompletedTime));
		}
		
		return elem;
	}
	
	
	
	/**
	 * Returns null only when there is no ScanFileFilter, filesToExclude is null or empty, and no
	 * default date filter exists.
	 */
	public FileFilterConfiguration getFileFilterConfiguration() {
		FileFilterConfiguration fileFilterConfiguration = null;
		// With a ScanFileFilter, filesToExclude is passed to it as is, and the non-empty check
		// below does not apply.
		if (scanFileFilter != null) {
			fileFilterConfiguration = scanFileFilter.createFileFilterConfiguration(filesToExclude);			
		} else {
			// Without a ScanFileFilter, filesToExclude "*.class" gives a configuration holding
			// just that exclude pattern, while an empty string gives none.
			if (filesToExclude != null && filesToExclude.length() > 0) {
				fileFilterConfiguration = new FileFilterConfiguration();
			   	fileFilterConfiguration.setFilesToExclude(filesToExclude);
		    }
		}
		
		// The default date filter is added only when the configuration has none yet, so a date
		// filter coming from the ScanFileFilter takes precedence.
		DateFilter dateFilter = DateFilterHelper.createDefaultDateFilter(null);
		if (dateFilter != null) {
			if (fileFilterConfiguration == null) {
				fileFilterConfiguration = new FileFilterConfiguration();
			}
			if (fileFilterConfiguration.getDateFilter() == null) {
				fileFilterConfiguration.setDateFilter(dateFilter);
			}
		}
		return fileFilterConfiguration;
	}
	
	// maps a time unit description to the date filter time type
	protected int getDateFilterTimeType(String timeUnit) {
		// Gets a unit length in milliseconds from DateUtil, then maps day, minute, hour, week and
		// month to codes 0 to 4 in that order. A result of -1 from DateUtil, or any other length,
		// gives -1. For example, a description that resolves to DateUtil.HOUR gives 2.
		long timeUnitMs = DateUtil.getTimeUnitByDesc(timeUnit);
		if (timeUnitMs == -1) {
			return -1;
		} else if (timeUnitMs == DateUtil.DAY) {
			return 0;
		} else if (timeUnitMs == DateUtil.MINUTE) {
			return 1;
		} else if (timeUnitMs == DateUtil.HOUR) {
			return 2;
		} else if (timeUnitMs == DateUtil.WEEK) {
			return 3;
		} else if (timeUnitMs == DateUtil.MONTH) {
			return 4;
		} else {
		    return -1;
		}
	}
	
	

	public FilenameFilter getFileNameFilter() {
		return fileNameFilter;
	}
	public void setFileNameFilter(FilenameFilter fileNameFilter) {
		this.fileNameFilter = fileNameFilter;
	}
	public FileFilter getFileFilter() {
		return fileFilter;
	}
	public void setFileFilter(FileFilter fileFilter) {
		this.fileFilter = fileFilter;
	}
	
	public String getFilesToInclude() {
		return filesToInclude;
	}
	public void setFilesToInclude(String filesToInclude) {
		this.filesToInclude = filesToInclude;
	}
	public String getFilesToExclude() {
		return filesToExclude;
	}
	public void setFilesToExclude(String filesToExclude) {
		this.filesToExclude = filesToExclude;
	}
	public String getDirectoriesToInclude() {
		return directoriesToInclude;
	}
	public void setDirectoriesToInclude(String directoriesToInclude) {
		this.directoriesToInclude = directoriesToInclude;
	}
	public String getDirectoriesToExclude() {
		return directoriesToExclude;
	}
	public void setDirectoriesToExclude(String directoriesToExclude) {
		this.directoriesToExclude = directoriesToExclude;
	}
	public String getDirectoriesToHide() {
		return directoriesToHide;
	}
	public void setDirectoriesToHide(String directoriesToHide) {
		this.directoriesToHide = directoriesToHide;
	}
	public int getSubdirsScanLevel() {
		return subdirsScanLevel;
	}
	public void setSubdirsScanLevel(int subdirsScanLevel) {
		this.subdirsScanLevel = subdirsScanLevel;
	}
	
	public int getTimeInterval() {
		return timeInterval;
	}

	public void setTimeInterval(int timeInterval) {
		this.timeInterval = timeInterval;
	}
	
	public String getTimeIntervalUnit() {
		return timeIntervalUnit;
	}

	public void setTimeIntervalUnit(String timeIntervalUnit) {
		this.timeIntervalUnit = timeIntervalUnit;
	}

	public boolean isUseFilter() {
		return useFilter;
	}
	public void setUseFilter(boolean useFilter) {
		this.useFilter = useFilter;
	}
	public boolean isUseRegexForInclude() {
		return useRegexForInclude;
	}
	public void setUseRegexForInclude(boolean useRegexForInclude) {
		this.useRegexForInclude = useRegexForInclude;
	}
	public boolean isUseRegexForExclude() {
		return useRegexForExclude;
	}
	public void setUseRegexForExclude(boolean useRegexForExclude) {
		this.useRegexForExclude = useRegexForExclude;
	}

	public boolean isCondenseTree() {
		return condenseTree;
	}

	public void setCondenseTree(boolean condenseTree) {
		this.condenseTree = condenseTree;
	}

	public ScanFileFilter getScanFileFilter() {
		return scanFileFilter;
	}

	public void setScanFileFilter(ScanFileFilter scanFileFilter) {
		this.scanFileFilter = scanFileFilter;
	}

	public String getFileSuffixesToIgnore() {
		return fileSuffixesToIgnore;
	}

	public void setFileSuffixesToIgnore(String fileSuffixesToIgnore) {
		this.fileSuffixesToIgnore = fileSuffixesToIgnore;
	}
	
	public String getFilePatternsToKeep() {
		return filePatternsToKeep;
	}

	public void setFilePatternsToKeep(String filePatternsToKeep) {
		this.filePatternsToKeep = filePatternsToKeep;
	}

	public String getSyncDirectory() {
		return syncDirectory;
	}

	public void setSyncDirectory(String syncDirectory) {
		this.syncDirectory = syncDirectory;
	}
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getRepositoryDiretory() {
		return repositoryDiretory;
	}

	public void setRepositoryDiretory(String repositoryDiretory) {
		this.repositoryDiretory = repositoryDiretory;
	}
	
	public LogsRespositoryScanConfiguration getLogsRepositoryScanConfig() {
		return logsRepositoryScanConfig;
	}

	public void setLogsRepositoryScanConfig(
			LogsRespositoryScanConfiguration logsRepositoryScanConfig) {
		this.logsRepositoryScanConfig = logsRepositoryScanConfig;
	}

	/**
	 * Links this directory's scan setting to an outer one, first creating an empty local setting
	 * when none exists. A null parent leaves everything unchanged. Unlike the top-level
	 * configuration, there are no nodes to pass the link on to.
	 */
	public void setParentLogsRepositoryScanConfig(
			LogsRespositoryScanConfiguration parent) {
		if (parent == null) {
			return;
		}
		if (logsRepositoryScanConfig == null) {
			logsRepositoryScanConfig = new LogsRespositoryScanConfiguration();
		}
		logsRepositoryScanConfig.setParentRepositoryScanConfig(parent);
	}
	
	public long getMarkCompletedTime() {
		return markCompletedTime;
	}

	public void setMarkCompletedTime(long markCompletedTime) {
		this.markCompletedTime = markCompletedTime;
	}

	public boolean isFullSync() {
		return fullSync;
	}

	public void setFullSync(boolean fullSync) {
		this.fullSync = fullSync;
	}
}
