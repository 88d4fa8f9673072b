/*
 * Static helpers for Windows event log browsing that keep per-log-name settings (data pattern, log
 * types, log types group) loaded from an XML file into one shared static map, and pull machine
 * name, log name, log type, account and record builder out of a LogBrowsingManager. The
 * getDataPattern, getLogTypes and getLogTypesGroup lookups all go through
 * getWineventLogDataPatterns, so any of them can trigger a re-parse when the file's modification
 * time changes. calculateType turns a log name and log type pair into one of the numeric type
 * constants.
 */
package zalmerio.eye.admin.helpers;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.log.winevent.WinEventRecordBuilder;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.util.XMLUtil;
import zalmerio.tools.ZalmerioSystemInfo;

public class WinEventAdminHelper {

	protected static final String[] filesTypes = new String[] { "Application", "System", "Security" };
	public static final int APPLICATION_TYPE = 1;
	public static final int SYSTEM_TYPE = 2;
	public static final int SECURITY_TYPE = 3;
	public static final int OTHER_TYPE = 4;
	public static final int FILE_TYPE = 5;

	protected static final String WINEVENT_PATTERNS_FILE = Configuration.ZALMERIO_ROOT_PATH + "./conf/general/wineventLogs.xml";
	protected static final HashMap<String, WinEventLogInfo> WINEVENT_LOG_PATTERNS = new HashMap<String, WinEventLogInfo>();
	/**
	 * Zero until the first successful load; later compared with File.lastModified() to decide
	 * whether the file must be parsed again.
	 */
	protected static long WINEVENT_PATTERNS_FILE_LAST_MODIFIED = 0;
	public static final String DEFAULT_WINDOWS_EVENT_LOG_NAME = "Default";
	public static final String WINDOWS_EVENT_LOGS_TAG = "WindowsEventLogs";
	

	public WinEventAdminHelper() {

	}

	/*
	 * Examine conf/general/wineventLogs.xml file which contains XML configuration of WindowsEventLogs 
	 */
	public static HashMap<String, WinEventLogInfo> getWineventLogDataPatterns() {
		File f = new File(WINEVENT_PATTERNS_FILE);
		if (f.exists()) {
			// Fast path without locking when the file has not changed since the last load.
			if (WINEVENT_PATTERNS_FILE_LAST_MODIFIED == f.lastModified()) {
				return WINEVENT_LOG_PATTERNS;
			}
			// The time is checked again inside the lock so that threads waiting behind one that
			// has just reloaded do not parse the same file a second time.
			synchronized (WinEventAdminHelper.class) {
				if (WINEVENT_PATTERNS_FILE_LAST_MODIFIED != f.lastModified()) {
					Document doc = XMLUtil.parseXML(f.getAbsolutePath());
					NodeList nl = doc.getElementsByTagName(WINDOWS_EVENT_LOGS_TAG);
					// Only the first WindowsEventLogs element is read; if there is none, item(0)
					// gives null.
					Element elem = (Element) nl.item(0);
					List<Element> list = XMLUtil.getChildsElementsByTagName(elem, WinEventLogInfo.WINDOWS_EVENT_LOG_TAG);
					if (list != null) {
						for (int i = 0; i < list.size(); i++) {
							Element e = list.get(i);	
							WinEventLogInfo wineventLogInfo = new WinEventLogInfo();
							wineventLogInfo.setConfiguration(e);
							// Entries missing logName or dataPattern are skipped. Put adds or
							// replaces by logName and the map is not cleared first, so names
							// dropped from the file keep their earlier entries.
							if (wineventLogInfo.logName != null && wineventLogInfo.dataPattern != null) {
								WINEVENT_LOG_PATTERNS.put(wineventLogInfo.logName, wineventLogInfo);
							}
						}
					}
					// The new time is stored only after the loop has finished, so a failure during
					// parsing leaves the old time and the next call tries again.
					WINEVENT_PATTERNS_FILE_LAST_MODIFIED = f.lastModified();
				}
			}
		}
		// If the file does not exist, whatever the map already holds is returned, which is empty
		// when nothing was ever loaded.
		return WINEVENT_LOG_PATTERNS;
	}

	public static String getDataPattern(String logName) {
		HashMap<String, WinEventLogInfo> patternsMap = getWineventLogDataPatterns();
		if (patternsMap != null) {
			WinEventLogInfo winEventLogInfo = patternsMap.get(logName);
			String dataPattern = null;
			if (winEventLogInfo != null)
				dataPattern = winEventLogInfo.dataPattern;
			// Falls back to the "Default" entry, e.g. an unlisted name "Setup" gets Default's
			// pattern, and the result is null only when Default is missing too.
			if (dataPattern == null) {
				winEventLogInfo = patternsMap.get(DEFAULT_WINDOWS_EVENT_LOG_NAME);
				if (winEventLogInfo != null)
					dataPattern = winEventLogInfo.dataPattern;
			}
			return dataPattern;
		}
		return null;
	}

	/**
	 * Unlike getDataPattern, there is no fallback to the Default entry here.
	 */
	public static String getLogTypes(String logName) {
		HashMap<String, WinEventLogInfo> patternsMap = getWineventLogDataPatterns();
		if (patternsMap != null) {
			WinEventLogInfo winEventLogInfo = patternsMap.get(logName);
			if (winEventLogInfo != null) {
				return winEventLogInfo.logTypes;
			} else {
				return null;
			}
		}
		return null;
	}

	public static String getLogTypesGroup(String logName) {
		HashMap<String, WinEventLogInfo> patternsMap = getWineventLogDataPatterns();
		if (patternsMap != null) {
			WinEventLogInfo winEventLogInfo = patternsMap.get(logName);
			if (winEventLogInfo != null) {
				return winEventLogInfo.logTypesGroup;
			} else {
				return null;
			}
		}
		return null;
	}

	public static String getMachineName(LogBrowsingManager lbm) {
		DataSource ds = lbm.getLinearDataBuilder().getDataSource();
		if (ds instanceof MultiLogDataSource)
			ds = ((MultiLogDataSource) ds).getOnlineDataSource();
		if (ds != null && (ds instanceof WinEventDataSource)) {
			WinEventDataSource winDs = (WinEventDataSource) ds;
			String machine = winDs.getMachineName();
			// When the source has no machine name, it is taken from a UNC-style log name:
			// "\\HOST\Application" gives "HOST", and a name without the leading double backslash
			// gives null.
			if (machine == null || machine.length() == 0) {
				machine = StringUtils.substringBetween(winDs.getLogName(), "\\\\", "\\");
			}
			return machine;
		}
		return null;
	}

	public static String getLogName(LogBrowsingManager lbm) {
		DataSource ds = lbm.getLinearDataBuilder().getDataSource();
		if (ds instanceof MultiLogDataSource)
			ds = ((MultiLogDataSource) ds).getOnlineDataSource();
		if (ds != null && ds instanceof WinEventDataSource)
			return ((WinEventDataSource) ds).getLogName();
		return null;
	}

	public static String getLogType(LogBrowsingManager lbm) {
		DataSource ds = lbm.getLinearDataBuilder().getDataSource();
		if (ds instanceof MultiLogDataSource)
			ds = ((MultiLogDataSource) ds).getOnlineDataSource();
		if (ds != null && ds instanceof WinEventDataSource)
			return ((WinEventDataSource) ds).getLogType();
		return null;
	}

	public static String getZalmerioPattern(LogBrowsingManager manager) {
		// The cast throws ClassCastException if the manager's default builder is not a
		// DefaultLinearDataBuilder.
		LinearRecordBuilder recBuilder = ((DefaultLinearDataBuilder) manager.getDefaultLinearDataBuilder()).getLinearRecordsBuilder().getLinearRecordBuilder();
		if (recBuilder instanceof WinEventRecordBuilder) {
			WinEventRecordBuilder builder = (WinEventRecordBuilder) recBuilder;
			return builder.getZalmerioPattern();
		}
		return null;
	}

	/**
	 * The manager is ignored and the shared static array is returned, so a caller changing an
	 * element changes it for every caller.
	 */
	public static String[] getFilesTypes(LogBrowsingManager manager) {
		return filesTypes;
	}

	/**
	 * Checks run in order: a blank name gives APPLICATION_TYPE even when a log type is set, then
	 * any non-blank log type gives FILE_TYPE before names are compared, e.g. ("System", "evtx")
	 * gives 5. Name matching is case-sensitive, so ("system", null) gives OTHER_TYPE 4.
	 */
	public static int calculateType(String logName, String logType) {
		if (logName == null || logName.trim().length() == 0)
			return APPLICATION_TYPE;
		if (logType != null && logType.trim().length() != 0)
			return FILE_TYPE;
		if ("Application".equals(logName))
			return APPLICATION_TYPE;
		if ("System".equals(logName))
			return SYSTEM_TYPE;
		if ("Security".equals(logName))
			return SECURITY_TYPE;
		return OTHER_TYPE;
	}

	/**
	 * Availability is decided only by whether the host OS is Windows.
	 */
	public static boolean isWindowsEventCanBeUsed() {
		return ZalmerioSystemInfo.isWindows();
	}

	public static void main(String[] args) throws Exception {
		System.out.println("isWindowsEventCanBeUsed = " + isWindowsEventCanBeUsed());
	}

	public static WinEventRecordBuilder getLogRecordBuilder(LogBrowsingManager manager) {
		LinearRecordBuilder builder = ((DefaultLinearDataBuilder) manager.getDefaultLinearDataBuilder()).getLinearRecordsBuilder().getLinearRecordBuilder();
		WinEventRecordBuilder winBuilder = null;
		// Null when the record builder is of another kind.
		if (builder instanceof WinEventRecordBuilder) {
			winBuilder = (WinEventRecordBuilder) builder;
		}
		return winBuilder;
	}

	public static AuthenticationAccount getAuthAccount(LogBrowsingManager lbm) {
		DataSource ds = lbm.getLinearDataBuilder().getDataSource();
		if (ds instanceof MultiLogDataSource)
			ds = ((MultiLogDataSource) ds).getOnlineDataSource();
		if (ds != null && ds instanceof WinEventDataSource) {
			return ((WinEventDataSource) ds).getAuthAcc();
		}
		return null;
	}

	/**
	 * Holds the four attributes of one WindowsEventLog element; attributes absent from the element
	 * stay null because null is passed as the default.
	 */
	static class WinEventLogInfo {
		public static final String WINDOWS_EVENT_LOG_TAG = "WindowsEventLog";
		public static final String LOG_NAME_ATT = "logName";
		public static final String LOG_TYPES_ATT = "logTypes";
		public static final String LOG_TYPES_GROUP_ATT = "logTypesGroup";
		public static final String DATA_PATTERN_ATT = "dataPattern";
		String logName;
		String logTypes;
		String logTypesGroup;
		String dataPattern;
		public void setConfiguration(Element e) {
			logName = XMLUtil.getAttribute(e, LOG_NAME_ATT, null);
			logTypes = XMLUtil.getAttribute(e, LOG_TYPES_ATT, null);
			logTypesGroup = XMLUtil.getAttribute(e, LOG_TYPES_GROUP_ATT, null);
			dataPattern = XMLUtil.getAttribute(e, DATA_PATTERN_ATT, null);
		}
	}

}
