package zalmerio.wizardsExt.weblogicconf;

import zalmerio.eye.admin.wizards.common.config.WizardConfigurationPatternInfo;

/**
 * One log file found in a WebLogic configuration, tied to the server it belongs to.
 */
public class WebLogicInfo extends WizardConfigurationPatternInfo {

  protected String serverName;

  public String getServerName() {
    return serverName;
  }

  public void setServerName(String serverName) {
    this.serverName = serverName;
  }


	/**
	 * Constructor
	 * 
	 */
	public WebLogicInfo() {
		super();	
		desc = "WebLogic log file";
    serverName = null;
	}
	
	/**
	 * Constructor with all parameters
	 * 
	 * @param logFileName		- log file name
	 * @param fileNamePattern	- log file name pattern
	 * @param logFileDir		- log file directory
	 * @param logFilePattern- log file pattern
	 * @param serverName		- the weblogic server name
	 * @param desc			 	 	- description
	 */
	public WebLogicInfo (String logFileName, String fileNamePattern,
						String logFileDir, String logFilePattern,
						String serverName, String desc) {
		super();
		// The name is cut at the first dot, not the last. Example: "ms1.log" gives "ms1" and
		// "a.b.log" gives "a".
		int extIndex = logFileName.indexOf('.');
		// file names without an extension are kept whole
		name = extIndex < 0 ? logFileName : logFileName.substring (0, extIndex);
		fileNamePat = fileNamePattern;
		fileDir = logFileDir;
		pattern = logFilePattern;
    this.serverName = serverName;
		this.desc = desc;
	}
	
  @Override
  public boolean isValid() {
  	// insertLogInfoToList uses this check to decide whether an entry is kept; a null pattern
  	// always fails.
  	if ((name == null) || (name.length() == 0) || (fileDir == null) || (fileDir.length() == 0) ||
  				(pattern == null) || (serverName == null) || (serverName.length() == 0)) {
        return false;
    }
    return true;
  }
}
