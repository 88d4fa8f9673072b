/*
 * Data-source settings that add an account id, a machine name, a log name and type, and WMI and
 * Unicode flags to the inherited filter query and date filter. All of these are plain stored
 * values.
 */
package zalmerio.eye.util.logcache;

public class LogWinDataSourceInfoCache extends LogDataSourceInfoCache {

	private static final long serialVersionUID = -3188890182207085511L;
	
	protected String accountId = null;
	/**
	 * Both flags default to false and the string fields to null.
	 */
	protected boolean useWMI = false;
	protected boolean isUnicode = false;
	protected String machine = null;
	/**
	 * This logName is separate from the one in LogBasicInfoCache; setting one does not change the
	 * other.
	 */
	protected String logName = null;
	protected String logType = null;

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public boolean isUseWMI() {
		return useWMI;
	}

	public void setUseWMI(boolean useWMI) {
		this.useWMI = useWMI;
	}

	public boolean isUnicode() {
		return isUnicode;
	}

	public void setUnicode(boolean isUnicode) {
		this.isUnicode = isUnicode;
	}

	public String getMachine() {
		return machine;
	}

	public void setMachine(String machine) {
		this.machine = machine;
	}

	public String getLogName() {
		return logName;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}

	public String getLogType() {
		return logType;
	}

	public void setLogType(String logType) {
		this.logType = logType;
	}

}
