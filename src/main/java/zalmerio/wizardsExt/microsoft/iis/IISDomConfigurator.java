/*
 * Reads an IIS metabase XML file (the inherited `file`) and, for each `IIsWebServer` element whose
 * `Location` is `/LM/W3SVC/1`, builds an `IISInfo` describing that server's access log and adds it
 * to the inherited `list`. The log directory is fixed, and the line pattern is derived from the
 * element's `LogExtFileFlags` attribute by `setPattern`. Any failure while parsing is logged and
 * ends the scan, so some entries may already have been added.
 */
package zalmerio.wizardsExt.microsoft.iis;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.config.WizardConfigurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class IISDomConfigurator extends WizardConfigurator {
	protected static Logger logger = Logger.getLogger(zalmerio.wizardsExt.javaLogging.LoggingConfigurator.class);

	protected final static String DEFAULT_PATTERN = "[{date:date,EEE MMM dd HH:mm:ss yyyy}] [{priority,debug;info;notice;warn;error;crit;alert;emerg}] {string}";
	String t = "LogExtFileTime | LogExtFileClientIp | LogExtFileMethod | LogExtFileUriStem | LogExtFileHttpStatus";

	protected final static String KEY_ERROR_LOG = "ErrorLog";
	protected final static String KEY_LOG_FORMAT = "LogFormat";
	protected final static String KEY_CUSTOM_LOG = "CustomLog";
	public static final String IIS_WEB_SERVER_TAG = "IIsWebServer";
	public static final String LOCATION_ATT = "Location";
	public static final String LOG_EXT_FILE_FLAGS = "LogExtFileFlags";
	public static final String IIS_WEB_SERVER_LOCATION = "/LM/W3SVC/1";
	public static final String FILE_NAME_FORMAT = "ex{date,yyMMdd}.log";
	public static final String LOG_EXT_FILE_PREFIX = "LogExtFile";

	protected String strLogName = null;
	protected String strLogDir = null;
	protected String strPatternName = null;
	protected ArrayList ApacheLogsInfoList;

	public void parseConfiguration() {

		try {
			// get dom element
			Document doc = XMLUtil.parseXML(file);
			Element elem = doc.getDocumentElement();

			//get IIsWebServers
			List elements = XMLUtil.getChildsElementsByTagName(elem, IIS_WEB_SERVER_TAG);

			// A metabase can hold several `IIsWebServer` elements, and each one is checked. Only
			// the first site's location qualifies, so normally at most one entry is added.
			for (int i = 0; i < elements.size(); i++) {
				Element element = (Element) elements.get(i);
				String loc = element.getAttribute(LOCATION_ATT);
				// get web server location in metabase
				if (loc != null && loc.equals(IIS_WEB_SERVER_LOCATION)) {
					//get LogExtFileFlags
					String logExtFileFlags = element.getAttribute(LOG_EXT_FILE_FLAGS);
					// Pattern override is turned off, so the derived pattern is meant to be used
					// as given.
					IISInfo info = new IISInfo();
					info.setActualFilePath(actualFilePath);
					info.setAccount(wizardInfo.getAccount());
					info.setAllowLogPatternOverride(false);
					info.setName("iis access");

					// The directory is fixed and is not read from the metabase.
					String dir = "C:/WINDOWS/system32/LogFiles/W3SVC1";
					info.setFileDir(dir);
					String pattern = setPattern(logExtFileFlags);
					info.setPattern(pattern);

					// Adds to the inherited `list`.
					list.add(info);
				}
			}
		}
		catch (Exception e) {
			// The exception is swallowed, so callers see only whatever entries were added before
			// the failure.
			logger.error("Failed to parseConfiguration", e);
		}
	}

	/**
	 * Rewrites the flag list into a pattern. The `" | "` separators become spaces before the token
	 * swaps so that the combined-pair search can match. The pair `LogExtFileDate LogExtFileTime`
	 * is replaced before the single tokens; otherwise it would be split into two separate date
	 * fields. Flags with no rule here are left in the result unchanged.
	 */
	private String setPattern(String pattern) {
		pattern = ZalmerioUtil.replaceAll(pattern, " | ", " ");
		pattern = ZalmerioUtil.replaceAll(pattern, "LogExtFileDate LogExtFileTime", "{date:Date,yyyy-MM-dd HH:mm:ss}");
		pattern = ZalmerioUtil.replaceAll(pattern, "LogExtFileDate", "{date:Date,yyyy-MM-dd}");
		pattern = ZalmerioUtil.replaceAll(pattern, "LogExtFileTime", "{date:Time,HH:mm:ss}");
		pattern = ZalmerioUtil.replaceAll(pattern, "LogExtFileTime", "{date:Time,HH:mm:ss}");
		return pattern;
	}

}
