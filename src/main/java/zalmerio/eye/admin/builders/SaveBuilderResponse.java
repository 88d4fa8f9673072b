/*
 * Carries a builder save's result: a count of saved logs, starting at 0 and raised one at a time
 * by increaseNumberOfLogs, plus an optional log id.
 */
package zalmerio.eye.admin.builders;

/**
 * Response of a builder save operation
 */
public class SaveBuilderResponse {
	protected int numberOfLogs = 0;
	protected String logId = null;

	public int getNumberOfLogs() {
		return numberOfLogs;
	}

	public void setNumberOfLogs(int numberOfLogs) {
		this.numberOfLogs = numberOfLogs;
	}
	
	public void increaseNumberOfLogs() {
		this.numberOfLogs++;
	}

	
	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}
}
