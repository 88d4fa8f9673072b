/*
 * Outcome of a flow task: a status code, an error message, a name-keyed map of data shared between
 * tasks (such as snapshots looked up by name), and the nested results of child tasks.
 */
package zalmerio.eye.site.widgets.actions.tasks;

import java.util.ArrayList;
import java.util.HashMap;

public class WidgetFlowResult {

	public static final int NO_STATUS = 0;
	public static final int OK_STATUS = 1;
	public static final int FAIL_STATUS = 2;
	/**
	 * Set by the log task when column copying was requested but the log held no records.
	 */
	public static final int BREAK_STATUS = 3;
	
	protected int actionStatus = NO_STATUS;
	protected String errorMessage = "";
	protected String data = "";
	/**
	 * Raw map keyed by name; the log task casts the value stored under a snapshot name to
	 * Snapshot.
	 */
	protected HashMap resultsData = new HashMap();
	protected ArrayList innerResults = new ArrayList();
	

	public HashMap getResultsData() {
		return resultsData;
	}

	public void setResultsData(HashMap resultsData) {
		this.resultsData = resultsData;
	}
	
	public ArrayList getInnerResults() {
		return innerResults;
	}

	public void setInnerResults(ArrayList innerResults) {
		this.innerResults = innerResults;
	}

	public void addResult(WidgetFlowResult result) {
		innerResults.add(result);
	}
	
	/**
	 * Sets FAIL_STATUS and the message together, so isFailure becomes true for any error recorded
	 * this way.
	 */
	public void setError(String errorMessage) {
		setActionStatus(FAIL_STATUS);
		setErrorMessage(errorMessage);
	}
	
	public int getActionStatus() {
		return actionStatus;
	}

	public void setActionStatus(int actionStatus) {
		this.actionStatus = actionStatus;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	public boolean isFailure() {
		return this.actionStatus ==  FAIL_STATUS;
	}
	
	public boolean isBreak() {
		return this.actionStatus == BREAK_STATUS;
	}
	
}
