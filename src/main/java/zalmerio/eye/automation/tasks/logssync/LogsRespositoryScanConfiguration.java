/*
 * Holds the settings for scanning a log repository: a scan flag, a list of ScanConfiguration
 * entries, and a parent module id, path and application, read from and written to a
 * RepositoryLogsScan element. An instance may be linked to a parent instance, and the overloads
 * taking checkForParent walk up that chain when a local value is unset. The scan flag is inherited
 * only when the element had no scanLogs attribute. The scan list is inherited only from a parent
 * whose own flag is true. createLogsRepositoryScanConfiguration builds an instance from either of
 * two element forms.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.scan.ScanConfiguration;
import zalmerio.eye.util.XMLUtil;

public class LogsRespositoryScanConfiguration implements Serializable
{
	private static final long serialVersionUID = 7060665743505335602L;

	public static final String REPOSITORY_LOGS_SCAN_TAG = "RepositoryLogsScan";
	
	public static final String SCAN_LOGS_ATT = "scanLogs";
	
	public static final String SCAN_PARENT_ID_ATT = "scanParentId";
	
	public static final String SCAN_PARENT_PATH_ATT = "scanParentPath";
	
	public static final String SCAN_PARENT_APPLICATION_ATT = "scanParentApplication";
	
	protected boolean scanLogs = false;
	
	protected String parentModuleId = null;
	
	protected String parentPath = null;

	/**
	 * Set true only by setConfiguration when a non-empty scanLogs attribute is present;
	 * setScanLogs leaves it unchanged.
	 */
	protected boolean localScan = false;

	/**
	 * Neither read nor written by the XML methods; it has to be linked by the caller after
	 * loading.
	 */
	protected LogsRespositoryScanConfiguration parentRepositoryScanConfig = null;
	
	/**
	 * Null means no local list; a zero-length array counts as a local list and blocks inheritance
	 * from the parent.
	 */
	protected ScanConfiguration[] scanList = null;
	
	protected String parentApplication = null;
	
	/**
	 * Configuration
	 * @param elem
	 */
	public void setConfiguration(Element elem)
	{
		// create the list of scan configurations
		List<Element> list = XMLUtil.getChildsElementsByTagName(elem, "ScanConfiguration");
		// An empty child list gives a zero-length array, so getScanList(true) returns it instead
		// of the parent's list.
		if(list != null)
		{
			scanList = new ScanConfiguration[list.size()];
			for(int i = 0; i < list.size(); i++)
			{
				Element scanElem = list.get(i);
				scanList[i] = new ScanConfiguration();
				scanList[i].setConfiguration(scanElem);
			}
		}
	
		String str = elem.getAttribute(SCAN_LOGS_ATT);
		if(str != null && str.length() > 0) 
		{
			// Example: scanLogs="false" sets localScan, so isScanLogs(true) returns false even
			// when the parent's flag is true.
			setScanLogs(XMLUtil.getAttribute(elem, SCAN_LOGS_ATT, scanLogs));
			localScan = true;
		}
		// The current field values are passed as defaults, except for the parent application,
		// which is given null.
		setParentModuleId(XMLUtil.getAttribute(elem, SCAN_PARENT_ID_ATT, parentModuleId));
		setParentPath(XMLUtil.getAttribute(elem, SCAN_PARENT_PATH_ATT, parentPath));
		setParentApplication(XMLUtil.getAttribute(elem, SCAN_PARENT_APPLICATION_ATT, null));
	}

	/**
	 * Configuration
	 * @param doc
	 */
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(REPOSITORY_LOGS_SCAN_TAG);
		if(scanList != null)
		{
			Element e = null;
			for(int i = 0; i < scanList.length; i++)
			{
				// Entries whose getConfiguration returns null are left out of the output.
				e = scanList[i].getConfiguration(doc);
				if(e != null)
				{
					elem.appendChild(e);
				}
			}
		}
		
		// The flag is always written, even when it was never set locally, so loading this output
		// again sets localScan.
		elem.setAttribute(SCAN_LOGS_ATT, String.valueOf(isScanLogs()));
		if(parentModuleId != null)
			elem.setAttribute(SCAN_PARENT_ID_ATT, getParentModuleId());
		if(parentPath != null)
			elem.setAttribute(SCAN_PARENT_PATH_ATT, getParentPath());
		if(getParentApplication() != null)
			elem.setAttribute(SCAN_PARENT_APPLICATION_ATT, getParentApplication());
		
		return elem;
	}

	/**
	 * @return the scanLogs
	 */
	public boolean isScanLogs()
	{
		return scanLogs;
	}
	
	
	/**
	 * @param checkForParent
	 */
	public boolean isScanLogs(boolean checkForParent)
	{
		// Example: with no scanLogs attribute and a parent whose flag is true, this returns true
		// although the local field is false; the recursion stops at a configuration with localScan
		// set or with no parent.
		boolean result = isScanLogs();
		if(!localScan && checkForParent)
		{
			if(parentRepositoryScanConfig != null)
			{
				result = parentRepositoryScanConfig.isScanLogs(checkForParent);
			}
		}
		
		return result;
	}

	/**
	 * @param scanLogs the scanLogs to set
	 */
	public void setScanLogs(boolean scanLogs)
	{
		this.scanLogs = scanLogs;
	}

	/**
	 * @return the parentModuleId
	 */
	public String getParentModuleId()
	{
		return parentModuleId;
	}

	/**
	 * @param checkForParent
	 */
	public String getParentModuleId(boolean checkForParent)
	{
		String result = getParentModuleId();
		// The nearest non-null id up the parent chain wins; the result is null if none is set.
		if(result == null && checkForParent)
		{
			if (parentRepositoryScanConfig != null)
			{
				result = parentRepositoryScanConfig.getParentModuleId(checkForParent);
			}
		}
		return result;
	}
	
	/**
	 * @param parentModuleId the parentModuleId to set
	 */
	public void setParentModuleId(String parentModuleId)
	{
		this.parentModuleId = parentModuleId;
	}

	/**
	 * @return the parentApplication
	 */
	public String getParentApplication()
	{
		return parentApplication;
	}

	public String getParentApplication(boolean checkForParent)
	{
		String result = getParentApplication();
		if(result == null && checkForParent)
		{
			if (parentRepositoryScanConfig != null)
			{
				result = parentRepositoryScanConfig.getParentApplication(checkForParent);
			}
		}
		return result;
	}
	
	/**
	 * @param parentApplication the parentApplication to set
	 */
	public void setParentApplication(String parentApplication)
	{
		this.parentApplication = parentApplication;
	}

	/**
	 * @return the parentPath
	 */
	public String getParentPath()
	{
		return parentPath;
	}
	
	/**
	 * @param parentPath the parentPath to set
	 */
	public void setParentPath(String parentPath)
	{
		this.parentPath = parentPath;
	}

	/**
	 * @return the parentRepositoryScanConfig
	 */
	public LogsRespositoryScanConfiguration getParentRepositoryScanConfig()
	{
		return parentRepositoryScanConfig;
	}

	/**
	 * @param parentRepositoryScanConfig the parentRepositoryScanConfig to set
	 */
	public void setParentRepositoryScanConfig(LogsRespositoryScanConfiguration parentRepositoryScanConfig)
	{
		this.parentRepositoryScanConfig = parentRepositoryScanConfig;
	}

	/**
	 * @return the scanList
	 */
	public ScanConfiguration[] getScanList()
	{
		// Never consults the parent.
		return getScanList(false);
	}

	/**
	 * @param checkForParent
	 */
	public ScanConfiguration[] getScanList(boolean checkForParent)
	{
		ScanConfiguration result[] = scanList;
		
		if(result == null && checkForParent)
		{
			// we get the parent scan tree only in case isScanLogs is true for the parent
			if (parentRepositoryScanConfig != null &&
				parentRepositoryScanConfig.isScanLogs())
			{
				result = parentRepositoryScanConfig.getScanList(checkForParent);
				// an empty parent list is treated as no list
				if(result != null && result.length == 0)
				{
					result = null;
				}
			}
		}
		return result;
	}
	
	/**
	 * @param scanList the scanList to set
	 */
	public void setScanList(ScanConfiguration[] scanList)
	{
		this.scanList = scanList;
	}

	/**
	 * Helper
	 * @param elem
	 */
	public static LogsRespositoryScanConfiguration createLogsRepositoryScanConfiguration(Element elem)
	{
		// get the first repository logs scan configuration
		Element repScanConfElem = XMLUtil.getFirstElementByTagName(elem, LogsRespositoryScanConfiguration.REPOSITORY_LOGS_SCAN_TAG);
		
		// A RepositoryLogsScan element takes precedence; otherwise the first ScanConfiguration is
		// wrapped, and null is returned when neither exists.
		if(repScanConfElem != null)
		{
			LogsRespositoryScanConfiguration conf = new LogsRespositoryScanConfiguration();
			conf.setConfiguration(repScanConfElem);
			
			return conf;
		}
		else
		{
			// otherwise wrap the first scan configuration
			Element scanConfElem = XMLUtil.getFirstElementByTagName(elem, "ScanConfiguration");
			
			if(scanConfElem != null)
			{
				ScanConfiguration conf = new ScanConfiguration();
				conf.setConfiguration(scanConfElem);
				
				LogsRespositoryScanConfiguration logsRepositoryScanConfig = new LogsRespositoryScanConfiguration();
				logsRepositoryScanConfig.setScanList(new ScanConfiguration[]{conf});
				// Uses setScanLogs, so localScan stays false, and isScanLogs(true) on this wrapper
				// defers to a parent once one is linked.
				logsRepositoryScanConfig.setScanLogs(true);
				
				return logsRepositoryScanConfig;
			}
		}
		return null;
	}
}
