/*
 * Holds the outcome of an issue-tracker client action: a success flag, the resulting issue key,
 * collected errors, returned action elements and an optional URL to go to.
 */
package zalmerio.eye.issuetracking.util;

import java.util.List;

import zalmerio.eye.error.ErrorModel;

public class IssueTrackingClientActionResult {
	/**
	 * Defaults to true, and adding errors does not change it, so callers must set failure
	 * explicitly.
	 */
	protected boolean successful = true;
	protected String issueKey;
	/**
	 * Starts non-null so addError works at once. Setting it to null makes addError throw.
	 */
	protected ErrorModel errorModel = new ErrorModel();
	protected List actionElements;
	protected String gotoURL = null;

	public IssueTrackingClientActionResult() {
	}

	public boolean isSuccessful() {
		return successful;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	public String getIssueKey() {
		return issueKey;
	}

	public void setIssueKey(String issueKey) {
		this.issueKey = issueKey;
	}

	public ErrorModel getErrorModel() {
		return errorModel;
	}

	public void setErrorModel(ErrorModel errorModel) {
		this.errorModel = errorModel;
	}

	public void addError(String error) {
		errorModel.addError(error);
	}

	/**
	 * Replaces the model instead of emptying it, so a model fetched earlier through getErrorModel
	 * keeps its errors.
	 */
	public void clearErrors() {
		errorModel = new ErrorModel();
	}

	public List getActionElements() {
		return actionElements;
	}

	public void setActionElements(List actionElements) {
		this.actionElements = actionElements;
	}

	public String getGotoURL() {
		return gotoURL;
	}

	public void setGotoURL(String gotoURL) {
		this.gotoURL = gotoURL;
	}

}
