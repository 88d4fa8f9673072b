/*
 * Holds the outcome of a sync-logs run: per-file results, a completion flag, an error message, a
 * timestamp and a completed serial id.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SyncLogsRunnerResultResponse implements Serializable{
	private static final long serialVersionUID = 6260838546199575663L;
	protected List<SyncLogsFileResult> resultsList = null;
	protected boolean complete = false;
	protected String error = null;
	/**
	 * -1 marks a value that was never set, here and in completedSerialId below.
	 */
	protected long timestamp = -1;
	protected long completedSerialId = -1;
	
	/**
	 * Only the flag and the list are cleared, so a reused instance keeps its earlier error,
	 * timestamp and completedSerialId.
	 */
	public void reset() {
		complete = false;
		resultsList = null;
	}
	
	public void addSyncLogsFileResult(SyncLogsFileResult result) {
		// The list is created on the first add, so getResultsList returns null, not an empty list,
		// when no result was added.
		if(resultsList == null) resultsList = new ArrayList<SyncLogsFileResult>();
		resultsList.add(result);
	}
	
	public List<SyncLogsFileResult> getResultsList() {
		return resultsList;
	}

	public boolean isComplete() {
		return complete;
	}

	public String getError() {
		return error;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public long getCompletedSerialId() {
		return completedSerialId;
	}
	
	public void setResultsList(List<SyncLogsFileResult> resultsList) {
		this.resultsList = resultsList;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setCompletedSerialId(long completedSerialId) {
		this.completedSerialId = completedSerialId;
	}
	
}
