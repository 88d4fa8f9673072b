/*
 * Holds the settings for one directory scan and converts them to and from a ScanConfiguration XML
 * element. setConfiguration reads each attribute into its field through the setters, then builds
 * the optional nested ScanFileFilter and ScanConfApplications children. getConfiguration writes
 * the settings back into a new element of the caller's Document. Several defaults come from the
 * properties manager of the Configuration singleton and are read once per instance, when it is
 * constructed. getFileFilterConfiguration combines the nested filter, the exclusion string and a
 * default date filter into one FileFilterConfiguration.
 */
package zalmerio.eye.automation.tasks.scan;

import java.io.FileFilter;
import java.io.FilenameFilter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.helpers.DateFilterHelper;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

public class ScanConfiguration {

	/**
	 * Element name written by getConfiguration; ScanDirectory also uses it to find the nested
	 * settings element.
	 */
	public static final String SCAN_CONFIGURATION_TAG = "ScanConfiguration";
	public static final String ATT_FILES_TO_INCLUDE = "filesToInclude";
	public static final String ATT_FILES_TO_EXCLUDE = "filesToExclude";
	public static final String ATT_DIRECTORIES_TO_INCLUDE = "directoriesToInclude";
	public static final String ATT_DIRECTORIES_TO_EXCLUDE = "directoriesToExclude";
	public static final String ATT_DIRECTORIES_TO_HIDE = "directoriesToHide";
	public static final String ATT_SUBDIRS_SCAN_LEVEL = "subdirsScanLevel";
	public static final String ATT_SCAN_METHOD = "scanMethod";
	public static final String ATT_NAME_PATTERN_LOGIC = "namePatternLogic";
	public static final String TIME_INTERVAL_ATT = "timeInteval";
	public static final String TIME_INTERVAL_UNIT_ATT = "timeIntervalUnit";
	public static final String CONDENSE_LOGS_TREE_ATT = "condenseLogsTree";
	public static final String FILE_SUFFIXES_TO_IGNORE_ATT = "fileSuffixesToIgnore";
	public static final String FILE_PATTERNS_TO_KEEP_ATT = "filePatternsToKeep";
	public static final String NUMBER_OF_THREADS_ATT = "numberOfThreads";
	public static final String NUMBER_OF_PROCESSOR_THREADS_ATT = "numberOfProcessorThreads";
	public static final String REMOVE_EMPTY_NODES_ATT = "removeEmptyNodes";
	public static final String UPDATE_EXISTING_LOGS = "updateExistingLogs";
	public static final String LOG_ENTRY_POINT_ATT = "logEntryPoint";
	public static final String ONLINE_LOGS_APPS_ATT = "onlineLogsApplication";
	public static final String COLLECTION_POLICY_ATT = "assignedCollectionPolicy";
	/**
	 * setConfiguration reads this name only when the read under COLLECTION_POLICY_ATT left the
	 * policy null. getConfiguration always writes the policy under COLLECTION_POLICY_ATT, so a
	 * round trip moves the value to that name.
	 */
	public static final String COLLECTION_POLICY_2_ATT = "assginedCollectionPolicy";
	public static final String TIME_ZONE_ATT = "timeZone";
	public static final String NAME_PATTERN_TO_APPLY = "namePatternToApply";
	public static final String MIN_DIRECTORIES_LAST_MODIFIED ="minDirectoriesLastModified";
	public static final String TEMPLATES_TO_USE_ATT = "templatesToUse";

	/**
	 * These five are instance fields, not constants: each new object reads them from the
	 * properties manager when it is constructed. They serve as the fallbacks passed in
	 * setConfiguration, so a changed property affects only objects created afterwards.
	 */
	public int MAX_NUMBER_OF_THREADS=Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.admin.wizards.scanner.maxNumberOfThreads",3);
	public int MAX_NUMBER_OF_THREADS_PER_PEROCESSOR=Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.admin.wizards.scanner.maxNumberOfThreadsPerProcessor",-1);
	
	/**
	 * DEFAULT_REMOVE_EMPTY_NODES must stay declared above removeEmptyNodes, and
	 * DEFAULT_LOG_ENTRY_POINT above logEntryPoint, because their initializers read them. Java runs
	 * instance initializers in declaration order and rejects a forward use by simple name in an
	 * initializer.
	 */
	public boolean DEFAULT_REMOVE_EMPTY_NODES =Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.admin.wizards.scanner.removeEmptyNodes",false);
	public boolean DEFAULT_UPDATE_EXISTING_LOGS =Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.admin.wizards.scanner.updateExistingLogs",true);
	public String DEFAULT_LOG_ENTRY_POINT = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.admin.wizards.scanner.logEntryPoint","LAST");

	/**
	 * host, the two java.io filters, useFilter, the two regex flags and appName change only
	 * through their setters; neither setConfiguration nor getConfiguration reads or writes them.
	 */
	protected String host = null;
	protected FilenameFilter fileNameFilter = null;
	protected FileFilter fileFilter = null;
	protected String filesToInclude = "";
	protected String filesToExclude = "";
	protected String directoriesToInclude = "";
	protected String directoriesToExclude = "";
	protected String directoriesToHide = "";
	/**
	 * 1000 matches the fallback that setConfiguration passes for subdirsScanLevel.
	 */
	protected int subdirsScanLevel = 1000;
	protected boolean useFilter = false;
	protected boolean useRegexForInclude = false;
	protected boolean useRegexForExclude = false;
	protected String appName = "";
	protected int scanMethod = 0;
	/**
	 * Reads the same property, with the same fallback of 1, that setConfiguration passes for
	 * namePatternLogic.
	 */
	protected int namePatternLogic = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.admin.wizards.common.scanner.namePatternLogicDefault",1);
	protected boolean condenseTree = false;
	protected ScanFileFilter scanFileFilter = null;
	protected ScanConfApplications scanConfApplications = null;
	protected String fileSuffixesToIgnore = null;
	protected String filePatternsToKeep = null;
	/**
	 * Both start at -1; setConfiguration passes MAX_NUMBER_OF_THREADS and
	 * MAX_NUMBER_OF_THREADS_PER_PEROCESSOR as their fallbacks instead.
	 */
	protected int maxNumberOfThreadsToUse = -1;
	protected int maxNumberOfThreadsPerProcessorToUse = -1;
	protected boolean removeEmptyNodes = DEFAULT_REMOVE_EMPTY_NODES;
	protected boolean updateExistingLogs = false;
	protected String logEntryPoint = DEFAULT_LOG_ENTRY_POINT;
	protected String onlineLogsApplication = null;
	protected String collectionPolicy = null;
	protected String timeZoneId = null;
	protected String namePatternToApply = null;
	/**
	 * -1 marks the value as unset. getConfiguration leaves the attribute out for -1, and
	 * setConfiguration passes -1L as its fallback, so the unset state survives a round trip.
	 */
	protected long minDirectoriesLastModified = -1;
	protected String templatesToUse = null;

	/**
	 * Leaves every field at its initializer; setConfiguration or the setters fill the fields in
	 * afterwards.
	 */
	public ScanConfiguration () {
	}

	/**
	 * Every call overwrites each XML-backed attribute field. The nested filter and applications
	 * objects are replaced only when their child element exists, so a second call on the same
	 * object keeps the children from the first call when the new element lacks them. String fields
	 * receive whatever XMLUtil.getAttribute returns with a null fallback, which can replace their
	 * "" initial values.
	 */
	public void setConfiguration (Element elem) {
		setFilesToInclude(XMLUtil.getAttribute(elem, ATT_FILES_TO_INCLUDE, null));
		setFilesToExclude(XMLUtil.getAttribute(elem, ATT_FILES_TO_EXCLUDE, null));
		setDirectoriesToInclude(XMLUtil.getAttribute(elem, ATT_DIRECTORIES_TO_INCLUDE, null));
		setDirectoriesToExclude(XMLUtil.getAttribute(elem, ATT_DIRECTORIES_TO_EXCLUDE, null));
		setDirectoriesToHide(XMLUtil.getAttribute(elem, ATT_DIRECTORIES_TO_HIDE, null));
		setSubdirsScanLevel(XMLUtil.getAttribute(elem, ATT_SUBDIRS_SCAN_LEVEL, 1000));
		setScanMethod(XMLUtil.getAttribute(elem, ATT_SCAN_METHOD, 0));
		setNamePatternLogic(XMLUtil.getAttribute(elem, ATT_NAME_PATTERN_LOGIC, Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.admin.wizards.common.scanner.namePatternLogicDefault",1)));
		setCondenseTree(XMLUtil.getAttribute(elem, CONDENSE_LOGS_TREE_ATT, false));
		setFileSuffixesToIgnore(XMLUtil.getAttribute(elem, FILE_SUFFIXES_TO_IGNORE_ATT, null));
		setFilePatternsToKeep(XMLUtil.getAttribute(elem, FILE_PATTERNS_TO_KEEP_ATT, null));
		setMaxNumberOfThreadsToUse(XMLUtil.getAttribute(elem, NUMBER_OF_THREADS_ATT, MAX_NUMBER_OF_THREADS));
		setMaxNumberOfThreadsPerProcessorToUse(XMLUtil.getAttribute(elem, NUMBER_OF_PROCESSOR_THREADS_ATT, MAX_NUMBER_OF_THREADS_PER_PEROCESSOR));
		setRemoveEmptyNodes(XMLUtil.getAttribute(elem, REMOVE_EMPTY_NODES_ATT, DEFAULT_REMOVE_EMPTY_NODES));
		setUpdateExistingLogs(XMLUtil.getAttribute(elem, UPDATE_EXISTING_LOGS, DEFAULT_UPDATE_EXISTING_LOGS));
		setLogEntryPoint(XMLUtil.getAttribute(elem, LOG_ENTRY_POINT_ATT, DEFAULT_LOG_ENTRY_POINT));
		setOnlineLogsApplication(XMLUtil.getAttribute(elem, ONLINE_LOGS_APPS_ATT, null));
		setCollectionPolicy(XMLUtil.getAttribute(elem, COLLECTION_POLICY_ATT, null));
		// Must run after the read above, because the check relies on that read having set the
		// field. A value under the primary name wins over the other spelling.
		if (getCollectionPolicy() == null) {
			setCollectionPolicy(XMLUtil.getAttribute(elem, COLLECTION_POLICY_2_ATT, null)); // fallback for the misspelled attribute name
		}
		setTimeZoneId(XMLUtil.getAttribute(elem, TIME_ZONE_ATT, null));
		setNamePatternToApply(XMLUtil.getAttribute(elem, NAME_PATTERN_TO_APPLY, null));
		setMinDirectoriesLastModified(XMLUtil.getAttribute(elem, MIN_DIRECTORIES_LAST_MODIFIED, -1L));
		setTemplatesToUse (XMLUtil.getAttribute(elem, TEMPLATES_TO_USE_ATT, null));
		
		// Each nested object is built fresh and configured from its child element before it is
		// stored. An exception while reading it therefore leaves the previously stored object in
		// place.
		Element e = XMLUtil.getFirstElementByTagName(elem, "ScanFileFilter");
		if (e != null) {
			ScanFileFilter scanFileFilter = new ScanFileFilter();
			scanFileFilter.setConfiguration(e);
			setScanFileFilter(scanFileFilter);
		}
		e = XMLUtil.getFirstElementByTagName(elem, "ScanConfApplications");
		if (e != null) {
			ScanConfApplications scanConfApplications = new ScanConfApplications();
			scanConfApplications.setConfiguration(e);
			setScanConfApplications(scanConfApplications);
		}
	}

	/**
	 * Creates the element in the given Document but does not attach it; the caller appends it.
	 * String attributes are written only when non-null. Scan level, scan method, name pattern
	 * logic, condense flag, both thread counts, remove-empty-nodes and update-existing-logs are
	 * always written as their String.valueOf text. For example, subdirsScanLevel 1000 becomes
	 * "1000" and condenseTree false becomes "false".
	 */
	public Element getConfiguration (Document doc) {
		Element elem = doc.createElement(SCAN_CONFIGURATION_TAG);
		if (getFilesToInclude() != null) {
			elem.setAttribute(ATT_FILES_TO_INCLUDE, getFilesToInclude());
		}
		if (getFilesToExclude() != null) {
			elem.setAttribute(ATT_FILES_TO_EXCLUDE, getFilesToExclude());
		}
		elem.setAttribute(ATT_SUBDIRS_SCAN_LEVEL, String.valueOf(getSubdirsScanLevel()));
		elem.setAttribute(ATT_SCAN_METHOD, String.valueOf(getScanMethod()));
		elem.setAttribute(ATT_NAME_PATTERN_LOGIC, String.valueOf(getNamePatternLogic()));
		elem.setAttribute(CONDENSE_LOGS_TREE_ATT, String.valueOf(isCondenseTree()));
		if (getFileSuffixesToIgnore() != null) {
			elem.setAttribute(FILE_SUFFIXES_TO_IGNORE_ATT, getFileSuffixesToIgnore());
		}
		if (getFilePatternsToKeep() != null) {
			elem.setAttribute(FILE_PATTERNS_TO_KEEP_ATT, getFilePatternsToKeep());
		}
		elem.setAttribute(NUMBER_OF_THREADS_ATT, String.valueOf(getMaxNumberOfThreadsToUse()));
		elem.setAttribute(NUMBER_OF_PROCESSOR_THREADS_ATT, String.valueOf(getMaxNumberOfThreadsPerProcessorToUse()));
		elem.setAttribute(REMOVE_EMPTY_NODES_ATT, String.valueOf(isRemoveEmptyNodes()));
		elem.setAttribute(UPDATE_EXISTING_LOGS, String.valueOf(isUpdateExistingLogs()));
		if (getLogEntryPoint() != null) {
			elem.setAttribute(LOG_ENTRY_POINT_ATT, getLogEntryPoint());
		}
		if (getOnlineLogsApplication() != null) {
			elem.setAttribute(ONLINE_LOGS_APPS_ATT, getOnlineLogsApplication());
		}
		if (getCollectionPolicy() != null) {
			elem.setAttribute(COLLECTION_POLICY_ATT, getCollectionPolicy());
		}
		if (getTimeZoneId() != null) {
			elem.setAttribute(TIME_ZONE_ATT, getTimeZoneId());
		}
		if (getNamePatternToApply() != null) {
			elem.setAttribute(NAME_PATTERN_TO_APPLY, getNamePatternToApply());
		}
		// Skips only the -1 unset value; any other value, including 0, is written.
		if (getMinDirectoriesLastModified() != -1) {
			elem.setAttribute(MIN_DIRECTORIES_LAST_MODIFIED, String.valueOf(getMinDirectoriesLastModified()));
		}
		if (getTemplatesToUse() != null) {
			elem.setAttribute(TEMPLATES_TO_USE_ATT, getTemplatesToUse());
		}
		
		// Reads the fields directly rather than through the getters. A nested object that returns
		// null from its own getConfiguration adds no child.
		if (scanFileFilter != null) {
			Element e = scanFileFilter.getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}
		}
		if (scanConfApplications != null) {
			Element e = scanConfApplications.getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}
		}
		return elem;
	}

	/**
	 * Returns null only when there is no ScanFileFilter, filesToExclude is null or empty, and
	 * DateFilterHelper gives no default date filter. A nested ScanFileFilter takes precedence and
	 * receives filesToExclude itself; without one, a non-empty exclusion string alone yields a new
	 * configuration. For example, no filter, filesToExclude "" and a non-null default date filter
	 * give a new configuration that holds only that date filter.
	 */
	public FileFilterConfiguration getFileFilterConfiguration () {
		FileFilterConfiguration fileFilterConfiguration = null;
		if (scanFileFilter != null) {
			fileFilterConfiguration = scanFileFilter.createFileFilterConfiguration(filesToExclude);
		} else if (filesToExclude != null && filesToExclude.length() > 0) {
			fileFilterConfiguration = new FileFilterConfiguration();
			fileFilterConfiguration.setFilesToExclude(filesToExclude);
		}
		DateFilter dateFilter = DateFilterHelper.createDefaultDateFilter(null);
		if (dateFilter != null) {
			if (fileFilterConfiguration == null) {
				fileFilterConfiguration = new FileFilterConfiguration();
			}
			// A date filter already present on the configuration is kept; the default only fills a
			// gap.
			if (fileFilterConfiguration.getDateFilter() == null) {
				fileFilterConfiguration.setDateFilter(dateFilter);
			}
		}
		return fileFilterConfiguration;
	}

	/**
	 * Returns 0 for a day, 1 for a minute, 2 for an hour, 3 for a week and 4 for a month, so the
	 * codes do not follow unit length. An unknown description, for which the lookup gives -1,
	 * yields -1. So does any length equal to none of the five constants, because matching is by
	 * exact equality; a length of 2 * DateUtil.DAY, for instance, yields -1.
	 */
	protected int getDateFilterTimeType(String timeUnit) {
		// maps the length of the time unit in ms to a date filter time type
		long timeUnitMs = DateUtil.getTimeUnitByDesc(timeUnit);
		if (timeUnitMs == -1) {
			return -1;
		}
		if (timeUnitMs == DateUtil.DAY) {
			return 0;
		} else if (timeUnitMs == DateUtil.MINUTE) {
			return 1;
		} else if (timeUnitMs == DateUtil.HOUR) {
			return 2;
		} else if (timeUnitMs == DateUtil.WEEK) {
			return 3;
		} else if (timeUnitMs == DateUtil.MONTH) {
			return 4;
		}
		return -1;
  }

	public String getHost() {
    	return host;
    }

	public void setHost(String host) {
    	this.host = host;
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

	public String getAppName() {
    	return appName;
    }

	public void setAppName(String appName) {
    	this.appName = appName;
    }

	public int getScanMethod() {
	    return scanMethod;
    }

	public void setScanMethod(int scanMethod) {
	    this.scanMethod = scanMethod;
    }
	
	public int getNamePatternLogic() {
		return namePatternLogic;
	}

	public void setNamePatternLogic(int namePatternLogic) {
		this.namePatternLogic = namePatternLogic;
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

	public ScanConfApplications getScanConfApplications () {
		return scanConfApplications;
	}

	public void setScanConfApplications(ScanConfApplications recoginzeApps) {
		this.scanConfApplications = recoginzeApps;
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

	public int getMaxNumberOfThreadsToUse() {
	    return maxNumberOfThreadsToUse;
    }

	public void setMaxNumberOfThreadsToUse(int maxNumberOfThreads) {
	    this.maxNumberOfThreadsToUse = maxNumberOfThreads;
    }

	public int getMaxNumberOfThreadsPerProcessorToUse() {
		return maxNumberOfThreadsPerProcessorToUse;
	}

	public void setMaxNumberOfThreadsPerProcessorToUse(int maxNumberOfThreadsPerProcessor) {
		this.maxNumberOfThreadsPerProcessorToUse = maxNumberOfThreadsPerProcessor;
	}

	public boolean isRemoveEmptyNodes() {
	    return removeEmptyNodes;
    }

	public void setRemoveEmptyNodes(boolean removeEmptyNodes) {
	    this.removeEmptyNodes = removeEmptyNodes;
    }

	public boolean isUpdateExistingLogs() {
	    return updateExistingLogs;
    }

	public void setUpdateExistingLogs(boolean updateExistingLogs) {
	    this.updateExistingLogs = updateExistingLogs;
    }

	public String getLogEntryPoint() {
	    return logEntryPoint;
    }

	public void setLogEntryPoint(String logEntryPoint) {
	    this.logEntryPoint = logEntryPoint;
    }

	public String getOnlineLogsApplication() {
	    return onlineLogsApplication;
    }

	public void setOnlineLogsApplication(String onlineLogsApplication) {
	    this.onlineLogsApplication = onlineLogsApplication;
    }

	public String getCollectionPolicy() {
	    return collectionPolicy;
    }

	public void setCollectionPolicy(String collectionPolicy) {
	    this.collectionPolicy = collectionPolicy;
    }

	public String getTimeZoneId() {
	    return timeZoneId;
    }

	public void setTimeZoneId(String timeZoneId) {
	    this.timeZoneId = timeZoneId;
    }

	public String getNamePatternToApply() {
	    return namePatternToApply;
    }

	public void setNamePatternToApply(String namePatternToApply) {
	    this.namePatternToApply = namePatternToApply;
    }

	public long getMinDirectoriesLastModified() {
		return minDirectoriesLastModified;
	}

	public void setMinDirectoriesLastModified(long minDirectoriesLastModified) {
		this.minDirectoriesLastModified = minDirectoriesLastModified;
	}

	public String getTemplatesToUse() {
		return templatesToUse;
	}

	public void setTemplatesToUse(String templatesToUse) {
		this.templatesToUse = templatesToUse;
	}

}
