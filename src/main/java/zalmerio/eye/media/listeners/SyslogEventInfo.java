/*
 * Holds the application name and process id that SyslogUtil.parseApplicationName takes from a
 * structured message; unset fields stay null.
 */
package zalmerio.eye.media.listeners;

public class SyslogEventInfo {
	
	protected String applicationName;
	protected String processId;
	
	public String getApplicationName() {
		return applicationName;
	}
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	public String getProcessId() {
		return processId;
	}
	public void setProcessId(String processId) {
		this.processId = processId;
	}
}
