/*
 * Records repeated errors for one commit id: the latest message, how many errors there were and
 * when the last one happened. The constructor counts its message as the first error, so a new
 * instance has numberOfErrors 1. Each addError call replaces the message, adds one to the count
 * and sets the time again.
 */
package zalmerio.eye.data.store;

public class DataCommitError {
	
	protected String commitId;
	
	protected String lastErrorMessage;
	
	protected int numberOfErrors = 0;
	
	protected long lastErrorTime = 0;
	
	public DataCommitError(String commitId, String errorMessage) {
		this.commitId = commitId;
		this.lastErrorMessage = errorMessage;
		
		numberOfErrors++;
		lastErrorTime = System.currentTimeMillis();
	}
	
	public void addError(String errorMessage) {
		this.lastErrorMessage = errorMessage;
		
		numberOfErrors++;
		lastErrorTime = System.currentTimeMillis();
	}

	public String getCommitId() {
		return commitId;
	}

	public void setCommitId(String commitId) {
		this.commitId = commitId;
	}

	public String getLastErrorMessage() {
		return lastErrorMessage;
	}

	public void setLastErrorMessage(String lastErrorMessage) {
		this.lastErrorMessage = lastErrorMessage;
	}

	public int getNumberOfErrors() {
		return numberOfErrors;
	}

	public void setNumberOfErrors(int numberOfErrors) {
		this.numberOfErrors = numberOfErrors;
	}

	public long getLastErrorTime() {
		return lastErrorTime;
	}

	public void setLastErrorTime(long lastErrorTime) {
		this.lastErrorTime = lastErrorTime;
	}
}
