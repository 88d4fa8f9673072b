/*
 * Holds the settings for one synchronized logs directory and moves them to and from an XML
 * element. setConfiguration reads each attribute with a default, builds a ScanFileFilter from a
 * child element when one exists, and asks LogsRepositoryScanConfiguration for a nested scan
 * configuration. getConfiguration writes a subset of those values back, leaving out several of
 * them when they hold their sentinel values. getFileFilterConfiguration combines the scan filter
 * or the exclude pattern with a default date filter. The repository scan configuration is
 * transient, so it is not carried through Java serialization.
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

public class SyncLogsDirectoryConfiguration implements Serializable {

	private static final long serialVersionUID = 9010462929042480100L;

	public static final String SYNC_LOGS_DIRECTORY_TAG = "SyncLogsDirectory";

	public static final String SYNC_LOGS_DIRECTORY_SPELL_TAG = "SyncLogsDirectory";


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
	public static final String SYNC_DIRECTORY_ATT = "syncDirectory";
	public static final String KEY_ATT = "key";
	public static final String REPOSITORY_DIRECTORY_ATT = "repositoryDirectory";
	public static final String MARK_COMPLETED_TIME_ATT = "markCompletedTime";
	public static final String FULL_SYNC_ATT = "fullSync";

	/**
	 * Neither this nor fileFilter is read or written by the XML methods; they change only through
	 * their setters.
	 */
	protected FilenameFilter fileNameFilter = null;
	protected FileFilter fileFilter = null;

	protected String filesToInclude = ""; // files to include during synchronization
	protected String filesToExclude = ""; // files to exclude during synchronization
	protected String directoriesToInclude = ""; // directories to include during synchronization
	protected String directoriesToExclude = ""; // directories to exclude during synchronization
	protected String directoriesToHide = "";
	/**
	 * 1000 is also the default setConfiguration uses when the attribute is missing.
	 */
	protected int subdirsScanLevel = 1000;
	/**
	 * -1 means no interval: getConfiguration then writes neither the interval nor its unit.
	 */
	protected int timeInterval = -1;
	protected String timeIntervalUnit = null;
	/**
	 * These three flags are not touched by setConfiguration or getConfiguration; only their
	 * setters change them.
	 */
	protected boolean useFilter = false;
	protected boolean useRegexForInclude = false;
	protected boolean useRegexForExclude = false;
	protected boolean condenseTree = false;
	protected ScanFileFilter scanFileFilter = null;
	/**
	 * Null means the attribute is left out of getConfiguration's output; the same holds for
	 * filePatternsToKeep and key.
	 */
	protected String fileSuffixesToIgnore = null; // file suffixes to ignore during synchronization
	protected String filePatternsToKeep = null; // file patterns to keep during synchronization

	protected String repositoryDirectory = ""; // The parent repository where the directories will be synced
	protected String key = null;
	protected String syncDirectory = "";
	/**
	 * Being transient, this is null after deserialization until setConfiguration,
	 * setParentLogsRepositoryScanConfig or the setter assigns it.
	 */
	protected transient LogsRepositoryScanConfiguration logsRepositoryScanConfig = null;
	/**
	 * -1 means not set, and getConfiguration then omits the attribute.
	 */
	protected long markCompletedTime = -1;
	protected boolean fullSync = false;
	/**
	 * True only when setConfiguration found a nested scan configuration; it decides whether
	 * getConfiguration writes that configuration back.
	 */
	protected boolean localScanConf = false;

	/**
	 * Overwrites each field from the element. A missing include or exclude attribute becomes null,
	 * replacing the initial "", while missing directories fall back to "". fullSync and
	 * scanFileFilter keep their previous values when absent.
	 */
	public void setConfiguration(Element elem){
		setFilesToInclude(XMLUtil.getAttribute(elem, ATT_FILES_TO_INCLUDE, null));
		setFilesToExclude(XMLUtil.getAttribute(elem, ATT_FILES_TO_EXCLUDE, null));
		setDirectoriesToInclude(XMLUtil.getAttribute(elem, ATT_DIRECTORIES_TO_INCLUDE, null));
		setDirectoriesToExclude(XMLUtil.getAttribute(elem, ATT_DIRECTORIES_TO_EXCLUDE, null));
		setDirectoriesToHide(XMLUtil.getAttribute(elem, ATT_DIRECTORIES_TO_HIDE, null));


		setSubdirsScanLevel(XMLUtil.getAttribute(elem, ATT_SUBDIRS_SCAN_LEVEL, 1000));
		setTimeInterval(XMLUtil.getAttribute(elem, TIME_INTERVAL_ATT, -1));
		setTimeIntervalUnit(XMLUtil.getAttribute(elem, TIME_INTERVAL_UNIT_ATT, null));
		setCondenseTree(XMLUtil.getAttribute(elem, CONDENSE_LOGS_TREE_ATT, false));
		setFileSuffixesToIgnore(XMLUtil.getAttribute(elem, FILE_SUFFIXES_TO_IGNORE_ATT, null));
		setFilePatternsToKeep(XMLUtil.getAttribute(elem, FILE_PATTERNS_TO_KEEP_ATT, null));

		setKey(XMLUtil.getAttribute(elem, KEY_ATT, null));

		setRepositoryDirectory(XMLUtil.getAttribute(elem, REPOSITORY_DIRECTORY_ATT, ""));

		setMarkCompletedTime(XMLUtil.getAttribute(elem, MARK_COMPLETED_TIME_ATT, -1L));

		// The current fullSync value is the default, so a missing attribute leaves it unchanged;
		// "TRUE" gives true, while "yes" gives false.
		setFullSync(XMLUtil.getAttribute(elem, FULL_SYNC_ATT, String.valueOf(isFullSync())).equalsIgnoreCase("true"));

		// Only the first ScanFileFilter child is read; without one, any filter set earlier stays
		// in place.
		Element e = XMLUtil.getFirstElementByTagName(elem, "ScanFileFilter");
		if(e != null){
			ScanFileFilter scanFileFilter = new ScanFileFilter();
			scanFileFilter.setConfiguration(e);
			setScanFileFilter(scanFileFilter);
		}

		setSyncDirectory(XMLUtil.getAttribute(elem, SYNC_DIRECTORY_ATT, ""));

		// The field is reassigned, possibly to null, so a configuration linked earlier through
		// setParentLogsRepositoryScanConfig is dropped; link the parent after this call.
		logsRepositoryScanConfig = LogsRepositoryScanConfiguration.createLogsRepositoryScanConfiguration(elem);
		localScanConf = logsRepositoryScanConfig != null;
	}

	/**
	 * subdirsScanLevel and condenseTree are always written; fullSync is written only when true,
	 * since a missing attribute reads back as the current value.
	 */
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(SYNC_LOGS_DIRECTORY_TAG);

		// After setConfiguration a missing attribute leaves these null, so they stay omitted on a
		// round trip, while a fresh instance writes them as empty strings.
		if(getFilesToInclude() != null){
			elem.setAttribute(ATT_FILES_TO_INCLUDE, getFilesToInclude());
		}
		if(getFilesToExclude() != null){
			elem.setAttribute(ATT_FILES_TO_EXCLUDE, getFilesToExclude());
		}

		if(getKey() != null)
			elem.setAttribute(KEY_ATT, getKey());

		elem.setAttribute(ATT_SUBDIRS_SCAN_LEVEL, String.valueOf(getSubdirsScanLevel()));

		if(timeInterval != -1){
			elem.setAttribute(TIME_INTERVAL_ATT, String.valueOf(timeInterval));
			elem.setAttribute(TIME_INTERVAL_UNIT_ATT, timeIntervalUnit);
		}


		elem.setAttribute(CONDENSE_LOGS_TREE_ATT, String.valueOf(isCondenseTree()));

		if(getFileSuffixesToIgnore() != null)
			elem.setAttribute(FILE_SUFFIXES_TO_IGNORE_ATT, getFileSuffixesToIgnore());

		if(getFilePatternsToKeep() != null)
			elem.setAttribute(FILE_PATTERNS_TO_KEEP_ATT, getFilePatternsToKeep());

		if(isFullSync())
			elem.setAttribute(FULL_SYNC_ATT, String.valueOf(true));

		// The filter is appended only when it produces an element.
		if(scanFileFilter != null){
			Element e = scanFileFilter.getConfiguration(doc);
			if(e != null)
				elem.appendChild(e);
		}

		if(getSyncDirectory() != null)
			elem.setAttribute(SYNC_DIRECTORY_ATT, getSyncDirectory());

		if(getRepositoryDirectory() != null)
			elem.setAttribute(REPOSITORY_DIRECTORY_ATT, getRepositoryDirectory());

		// The nested repository scan configuration is written only when localScanConf is set, that
		// is when setConfiguration read one from this element.
		if(localScanConf && logsRepositoryScanConfig != null){
			Element e = logsRepositoryScanConfig.getConfiguration(doc);
			if(e != null)
				elem.appendChild(e);
		}

		if(markCompletedTime != -1)
			elem.setAttribute(MARK_COMPLETED_TIME_ATT, String.valueOf(markCompletedTime));



		return elem;
	}

	/**
	 * Prefers the scan filter, handing it the exclude pattern; otherwise builds a configuration
	 * only for a non-empty exclude pattern. The result stays null when neither applies and no
	 * default date filter exists.
	 */
	public FileFilterConfiguration getFileFilterConfiguration(){
		FileFilterConfiguration fileFilterConfiguration = null;
		if(scanFileFilter != null){
			fileFilterConfiguration = scanFileFilter.createFileFilterConfiguration(filesToExclude);
		}
		else {
			// file pattern to exclude exists
			if(filesToExclude != null && !filesToExclude.isEmpty()){
				fileFilterConfiguration = new FileFilterConfiguration();
				fileFilterConfiguration.setFilesToExclude(filesToExclude);
			}
		}

		DateFilter dateFilter = DateFilterHelper.createDefaultDateFilter(null);
		if(dateFilter != null){
			// create default filter configuration since there is a default date filter
			if(fileFilterConfiguration == null){
				fileFilterConfiguration = new FileFilterConfiguration();
			}

			// A date filter already supplied by the scan filter's configuration wins; the default
			// only fills the gap.
			if(fileFilterConfiguration.getDateFilter() == null){
				fileFilterConfiguration.setDateFilter(dateFilter);
			}

		}

		return fileFilterConfiguration;
	}

	// maps the length of the given time unit to a date filter time type
	protected int getDateFilterTimeType(String timeUnit){
		// A -1 from the lookup is passed straight through as -1.
		long timeUnitMs = DateUtil.getTimeUnitByDesc(timeUnit);
		if(timeUnitMs == -1){
			return -1;
		}

		// Compares the unit length in milliseconds: 86,400,000 gives 0, 60,000 gives 1, 3,600,000
		// gives 2, 604,800,000 gives 3, and 2,592,000,000 (30 days) gives 4.
		if(timeUnitMs == 24*60*60*1000)
			return 0;


		if(timeUnitMs == 60*1000)
			return 1;

		if(timeUnitMs == 60*60*1000)
			return 2;		

		if(timeUnitMs == 7*24*60*60*1000L)
			return 3;

		// The long suffix matters here: 30 days is 2,592,000,000 ms, which exceeds the int maximum
		// of 2,147,483,647 and would wrap if computed in int.
		if(timeUnitMs == 30*24*60*60*1000L)
			return 4;

		return -1;

	}
	
	/**
	 * A null parent is ignored. Otherwise an empty configuration is created when none exists, but
	 * localScanConf is not set, so getConfiguration does not write that configuration.
	 */
	public void setParentLogsRepositoryScanConfig(LogsRepositoryScanConfiguration parent){
		if(parent == null)
			return;		
		if(logsRepositoryScanConfig == null){
			logsRepositoryScanConfig = new LogsRepositoryScanConfiguration();
		}
		logsRepositoryScanConfig.setParentRepositoryScanConfig(parent);
	}

	public FilenameFilter getFileNameFilter() {
		return fileNameFilter;
	}

	public FileFilter getFileFilter() {
		return fileFilter;
	}

	public String getFilesToInclude() {
		return filesToInclude;
	}

	public String getFilesToExclude() {
		return filesToExclude;
	}

	public String getDirectoriesToInclude() {
		return directoriesToInclude;
	}

	public String getDirectoriesToExclude() {
		return directoriesToExclude;
	}

	public String getDirectoriesToHide() {
		return directoriesToHide;
	}

	public int getSubdirsScanLevel() {
		return subdirsScanLevel;
	}

	public int getTimeInterval() {
		return timeInterval;
	}

	public String getTimeIntervalUnit() {
		return timeIntervalUnit;
	}

	public boolean isUseFilter() {
		return useFilter;
	}

	public boolean isUseRegexForInclude() {
		return useRegexForInclude;
	}

	public boolean isUseRegexForExclude() {
		return useRegexForExclude;
	}

	public boolean isCondenseTree() {
		return condenseTree;
	}

	public ScanFileFilter getScanFileFilter() {
		return scanFileFilter;
	}
	

	public String getFileSuffixesToIgnore() {
		return fileSuffixesToIgnore;
	}

	public String getFilePatternsToKeep() {
		return filePatternsToKeep;
	}

	public String getRepositoryDirectory() {
		return repositoryDirectory;
	}

	public String getKey() {
		return key;
	}

	public String getSyncDirectory() {
		return syncDirectory;
	}

	public LogsRepositoryScanConfiguration getLogsRepositoryScanConfig() {
		return logsRepositoryScanConfig;
	}

	public long getMarkCompletedTime() {
		return markCompletedTime;
	}

	
	public boolean isFullSync() {
		return fullSync;
	}

	public void setFileNameFilter(FilenameFilter fileNameFilter) {
		this.fileNameFilter = fileNameFilter;
	}

	public void setFileFilter(FileFilter fileFilter) {
		this.fileFilter = fileFilter;
	}

	public void setFilesToInclude(String filesToInclude) {
		this.filesToInclude = filesToInclude;
	}

	public void setFilesToExclude(String filesToExclude) {
		this.filesToExclude = filesToExclude;
	}

	public void setDirectoriesToInclude(String directoriesToInclude) {
		this.directoriesToInclude = directoriesToInclude;
	}

	public void setDirectoriesToExclude(String directoriesToExclude) {
		this.directoriesToExclude = directoriesToExclude;
	}

	public void setDirectoriesToHide(String directoriesToHide) {
		this.directoriesToHide = directoriesToHide;
	}

	public void setSubdirsScanLevel(int subdirsScanLevel) {
		this.subdirsScanLevel = subdirsScanLevel;
	}

	/**
	 * Setting -1 makes getConfiguration skip both the interval and its unit.
	 */
	public void setTimeInterval(int timeInterval) {
		this.timeInterval = timeInterval;
	}

	public void setTimeIntervalUnit(String timeIntervalUnit) {
		this.timeIntervalUnit = timeIntervalUnit;
	}

	public void setUseFilter(boolean useFilter) {
		this.useFilter = useFilter;
	}

	public void setUseRegexForInclude(boolean useRegexForInclude) {
		this.useRegexForInclude = useRegexForInclude;
	}

	public void setUseRegexForExclude(boolean useRegexForExclude) {
		this.useRegexForExclude = useRegexForExclude;
	}

	public void setCondenseTree(boolean condenseTree) {
		this.condenseTree = condenseTree;
	}

	public void setScanFileFilter(ScanFileFilter scanFileFilter) {
		this.scanFileFilter = scanFileFilter;
	}

	public void setFileSuffixesToIgnore(String fileSuffixesToIgnore) {
		this.fileSuffixesToIgnore = fileSuffixesToIgnore;
	}

	public void setFilePatternsToKeep(String filePatternsToKeep) {
		this.filePatternsToKeep = filePatternsToKeep;
	}

	public void setRepositoryDirectory(String repositoryDirectory) {
		this.repositoryDirectory = repositoryDirectory;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setSyncDirectory(String syncDirectory) {
		this.syncDirectory = syncDirectory;
	}

	
	/**
	 * localScanConf is not changed here, so a configuration set this way is written back only if
	 * an earlier setConfiguration had found one.
	 */
	public void setLogsRepositoryScanConfig(LogsRepositoryScanConfiguration logsRepositoryScanConfig) {
		this.logsRepositoryScanConfig = logsRepositoryScanConfig;
	}

	/**
	 * Pass -1 to keep the attribute out of getConfiguration's output.
	 */
	public void setMarkCompletedTime(long markCompletedTime) {
		this.markCompletedTime = markCompletedTime;
	}

	
	public void setFullSync(boolean fullSync) {
		this.fullSync = fullSync;
	}
}
