package zalmerio.eye.automation.tasks.scan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * This class identify the applications and the application groups of the group it belong: 
 * - applicationNamePattern (optional): is a pattern to get the application from the log file name
 * - applicationGroupNamePattern (optional): is a pattern to get the application group from the log file name
 * - applicationName(optional): is the application name of the application group it belong to 
 * - applicationGroupName (optional): is the application group name of the application group it belong to
 * applicationNamePattern and applicationGroupNamePattern must have one group identified by "(" and ")";
 * the first group is the value returned
 * 
 * apache-ssl_access.log-200904141-20090415161721
 * pattern: (apache).* - will identify the group apache
 * 
 * 
 * 
 * <ScanConfApplications  applicationNamePattern="( pattern to identifiy the application name from the name of the file)" applicationGroupNamePattern="( pattern to identifiy the application group from the name of the file)" applicationName="( application name of the application group it belong to)" applicationGroupName="(application group name of the application group it belong to)">
 * 
 */
public class ScanConfApplications {

	public static final String SCAN_CONF_APPLICATIONS_TAG = "ScanConfApplications";
	public static final String APPLICATION_NAME_PATTERN_ATT = "applicationNamePattern";
	public static final String APPLICATION_GROUP_NAME_PATTERN_ATT = "applicationGroupNamePattern";
	public static final String APPLICATION_NAME_ATT = "applicationName";
	public static final String APPLICATION_GROUP_NAME_ATT = "applicationGroupName";

	protected static final Logger log = Logger
			.getLogger(ScanConfApplications.class);

	protected String applicationNamePattern;

	protected String applicationGroupNamePattern;

	protected String applicationName;

	protected String applicationGroupName;


	/**
	 * Returns capture group 1 of the first match anywhere in the name, not a full-name match.
	 * Example: "(apache).*" on "apache-ssl_access.log" gives "apache". Returns null when the
	 * pattern or name is null, nothing matches, or the pattern has no group.
	 */
	public String getApplicationFromName(String name) {
		String appNamePattern = getApplicationNamePattern();

		if (appNamePattern != null && name != null) {
			try {
				// The pattern is recompiled on every call, so a change made through the setter
				// takes effect on the next call.
				Pattern p = Pattern.compile(appNamePattern);
				Matcher m = p.matcher(name);
				if (m.find() && m.groupCount()>0) {
					return m.group(1);
				}
			} catch (Throwable t) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Same rules as getApplicationFromName, using the application group pattern.
	 */
	public String getApplicationGroupFromName(String name) {
		String appGroupNamePattern = getApplicationGroupNamePattern();

		if (appGroupNamePattern != null && name != null) {
			try {
				Pattern p = Pattern.compile(appGroupNamePattern);
				Matcher m = p.matcher(name);
				if (m.find() && m.groupCount()>0) {
					return m.group(1);
				}
			} catch (Throwable t) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Every attribute defaults to null when absent, so reloading an element clears any value it
	 * omits.
	 */
	public void setConfiguration(Element elem) {

		setApplicationNamePattern(XMLUtil.getAttribute(elem,
				APPLICATION_NAME_PATTERN_ATT, null));
		setApplicationGroupNamePattern(XMLUtil.getAttribute(elem,
				APPLICATION_GROUP_NAME_PATTERN_ATT, null));
		setApplicationName(XMLUtil.getAttribute(elem, APPLICATION_NAME_ATT,
				null));
		setApplicationGroupName(XMLUtil.getAttribute(elem,
				APPLICATION_GROUP_NAME_ATT, null));

	}

	/**
	 * Only non-null values are written, so a null field round-trips through setConfiguration as
	 * null.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(SCAN_CONF_APPLICATIONS_TAG);

		if (applicationNamePattern != null) {
			elem.setAttribute(APPLICATION_NAME_PATTERN_ATT, applicationNamePattern);
		}

		if (applicationGroupNamePattern != null) {
			elem.setAttribute(APPLICATION_GROUP_NAME_PATTERN_ATT,
					applicationGroupNamePattern);
		}

		if (applicationName != null) {
			elem.setAttribute(APPLICATION_NAME_ATT, applicationName);
		}

		if (applicationGroupName != null) {
			elem.setAttribute(APPLICATION_GROUP_NAME_ATT, applicationGroupName);
		}

		return elem;
	}

	public String getApplicationNamePattern() {
		return applicationNamePattern;
	}

	public void setApplicationNamePattern(String applicationNamePattern) {
		this.applicationNamePattern = applicationNamePattern;
	}

	public String getApplicationGroupNamePattern() {
		return applicationGroupNamePattern;
	}

	public void setApplicationGroupNamePattern(
			String applicationGroupNamePattern) {
		this.applicationGroupNamePattern = applicationGroupNamePattern;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getApplicationGroupName() {
		return applicationGroupName;
	}

	public void setApplicationGroupName(String applicationGroupName) {
		this.applicationGroupName = applicationGroupName;
	}

}
