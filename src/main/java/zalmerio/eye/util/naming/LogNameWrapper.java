/*
 * Carries a log name and an optional host name produced by name patterns; either may be null, and
 * the no-argument and one-argument constructors leave the host name null.
 */
package zalmerio.eye.util.naming;

public class LogNameWrapper {
	protected String logName;
	protected String hostName;
	
	public LogNameWrapper() {
		
	}

	public LogNameWrapper(String logName) {
		this.logName = logName;
	}

	public LogNameWrapper(String logName, String hostName) {
		this.logName = logName;
		this.hostName = hostName;
	}	
	
	public String getLogName() {
		return logName;
	}
	public void setLogName(String logName) {
		this.logName = logName;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
}
