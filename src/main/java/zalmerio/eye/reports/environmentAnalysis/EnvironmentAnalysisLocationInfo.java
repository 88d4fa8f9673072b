/*
 * Describes one place to collect log files from: its location type, directory, account, include
 * and exclude patterns, subdirectory depth, dateless-log flag and modification filter type.
 * getConfiguration and setConfiguration write it to and read it from one XML element.
 * updateFromProperties lays Properties over the current values. When no account id is set, it can
 * also resolve an account by name through the AddressBook singleton and infer the location type
 * from the account's class.
 */
package zalmerio.eye.reports.environmentAnalysis;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.auth.win.WinAuthenticationAccount;
import zalmerio.eye.media.telsh.TelnetAccount;

public class EnvironmentAnalysisLocationInfo {

	public static final String ENVIRONMENT_ANALYSIS_LOCATION_INFO_TAG = "EnvironmentAnalysisLocationInfo";
	
	public static final String ATT_ID = "id";
	public static final String ATT_LOCATION_TYPE = "locationType";
	public static final String ATT_DIR = "dir";
	public static final String ATT_ACCOUNT_ID = "accountId";
	/**
	 * Read only from Properties in updateFromProperties and never written to XML; it is resolved
	 * into accountId.
	 */
	public static final String ATT_ACCOUNT_NAME = "accountName";

	public static final String ATT_FILES_TO_INCLUDE = "filesToInclude";
	public static final String ATT_FILES_TO_EXCLUDE = "filesToExclude";
	public static final String ATT_SUB_DIRS_SCAN_LEVEL = "subdirsScanLevel";
	public static final String ATT_INCLUDE_DATELESS_LOGS = "includeDatelessLogs";
	public static final String ATT_FILE_MODIFICATION_FILTER_TYPE = "fileModificationFilterType";

	protected String id;
	protected String locationType;
	protected String dir;
	protected String accountId = "";

	protected String filesToInclude = "";
	protected String filesToExclude = "";
	/**
	 * These defaults, 1000 and 1, double as the fallbacks when the XML values fail to parse.
	 */
	protected int subdirsScanLevel = 1000;
	protected boolean includeDatelessLogs = true;
	protected int fileModificationFilterType = 1;

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(ENVIRONMENT_ANALYSIS_LOCATION_INFO_TAG);
		elem.setAttribute(ATT_ID,getId());
		elem.setAttribute(ATT_LOCATION_TYPE,getLocationType());
		elem.setAttribute(ATT_DIR,getDir());
		elem.setAttribute(ATT_ACCOUNT_ID,getAccountId());
		elem.setAttribute(ATT_FILES_TO_INCLUDE,getFilesToInclude());
		elem.setAttribute(ATT_FILES_TO_EXCLUDE,getFilesToExclude());
		elem.setAttribute(ATT_SUB_DIRS_SCAN_LEVEL,String.valueOf(getSubdirsScanLevel()));
		elem.setAttribute(ATT_INCLUDE_DATELESS_LOGS,String.valueOf(isIncludeDatelessLogs()));
		elem.setAttribute(ATT_FILE_MODIFICATION_FILTER_TYPE,String.valueOf(getFileModificationFilterType()));
		return elem;
	}

	public void setConfiguration(Element elem)
	{
		if((elem == null)) {
			return;
		}
		// DOM getAttribute returns an empty string for an absent attribute, so missing id, type,
		// dir and account become "" rather than null.
		setId(elem.getAttribute(ATT_ID));
		setLocationType(elem.getAttribute(ATT_LOCATION_TYPE));
		setDir(elem.getAttribute(ATT_DIR));
		setAccountId(elem.getAttribute(ATT_ACCOUNT_ID));

		setFilesToInclude(elem.getAttribute(ATT_FILES_TO_INCLUDE));
		setFilesToExclude(elem.getAttribute(ATT_FILES_TO_EXCLUDE));
		// A missing attribute gives "", which fails Integer.parseInt and falls back to 1000.
		String subdirsScanLevelStr = elem.getAttribute(ATT_SUB_DIRS_SCAN_LEVEL);
		try
		{
			setSubdirsScanLevel(Integer.parseInt(subdirsScanLevelStr));
		}
		catch (Exception e) {
			setSubdirsScanLevel(1000);
		}

		String includeDatelessLogsStr = elem.getAttribute(ATT_INCLUDE_DATELESS_LOGS);
		try
		{
			// Only the exact text "true" sets the flag. "True" or a missing attribute gives false,
			// even though the field defaults to true.
			setIncludeDatelessLogs((includeDatelessLogsStr != null) && (includeDatelessLogsStr.equals("true")));
		}
		catch (Exception e) {
			setIncludeDatelessLogs(true);
		}

		String fileModificationFilterTypeStr = elem.getAttribute(ATT_FILE_MODIFICATION_FILTER_TYPE);
		try
		{
			// A non-numeric or missing value falls back to 1.
			setFileModificationFilterType(Integer.parseInt(fileModificationFilterTypeStr));
		}
		catch (Exception e) {
			setFileModificationFilterType(1);
		}
		
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLocationType() {
		return locationType;
	}

	public void setLocationType(String locationType) {
		this.locationType = locationType;
	}

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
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

	public int getSubdirsScanLevel() {
		return subdirsScanLevel;
	}

	public void setSubdirsScanLevel(int subdirsScanLevel) {
		this.subdirsScanLevel = subdirsScanLevel;
	}

	public int getFileModificationFilterType() {
		return fileModificationFilterType;
	}

	public void setFileModificationFilterType(int fileModificationFilterType) {
		this.fileModificationFilterType = fileModificationFilterType;
	}

	/**
	 * Each key replaces a field only if present, with the current value as the default. Unlike
	 * setConfiguration, a non-numeric scan level or filter type lets NumberFormatException escape,
	 * and fields already set stay changed.
	 */
	public void updateFromProperties(Properties prop)
	{
		setId(prop.getProperty(ATT_ID,getId()));
		setDir(prop.getProperty(ATT_DIR,getDir()));
		setFilesToExclude(prop.getProperty(ATT_FILES_TO_EXCLUDE,getFilesToExclude()));
		setFilesToInclude(prop.getProperty(ATT_FILES_TO_INCLUDE,getFilesToInclude()));
		setSubdirsScanLevel(Integer.parseInt(prop.getProperty(ATT_SUB_DIRS_SCAN_LEVEL,String.valueOf(getSubdirsScanLevel()))));
		setIncludeDatelessLogs(prop.getProperty(ATT_INCLUDE_DATELESS_LOGS,String.valueOf(isIncludeDatelessLogs())).equals("true"));
		setFileModificationFilterType(Integer.parseInt(prop.getProperty(ATT_FILE_MODIFICATION_FILTER_TYPE,String.valueOf(getFileModificationFilterType()))));
		setAccountId(prop.getProperty(ATT_ACCOUNT_ID,getAccountId()));
		// The account-name lookup runs only when the account id is still empty after the overlay.
		if((accountId == null) || (accountId.length() == 0))
		{
			String accountName = prop.getProperty(ATT_ACCOUNT_NAME);
			if((accountName != null) && (accountName.length() > 0))
			{
				Account acc = AddressBook.getInstance().getAccountByName(accountName);
				if((acc != null))
				{
					setAccountId(acc.getId());
					// A TelnetAccount implies "ssh" and a WinAuthenticationAccount implies
					// "network"; any other account type leaves the type unchanged.
					if((acc instanceof TelnetAccount))
					{
						setLocationType("ssh");
					}
					else if((acc instanceof WinAuthenticationAccount))
					{
						setLocationType("network");
					}
				}
			}
		}
		// An explicit locationType property wins over the inferred one; otherwise the current type
		// is kept, or "local" when it is null. Example: an account name resolving to a telnet
		// account and no locationType key give "ssh".
		setLocationType(prop.getProperty(ATT_LOCATION_TYPE,(getLocationType() == null) ? "local" : getLocationType()));
	}

	public boolean isIncludeDatelessLogs() {
		return includeDatelessLogs;
	}

	public void setIncludeDatelessLogs(boolean includeDatelessLogs) {
		this.includeDatelessLogs = includeDatelessLogs;
	}
}
