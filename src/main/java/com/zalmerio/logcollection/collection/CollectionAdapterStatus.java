/*
 * Holds an adapter's run outcome: a status code, a message and an error key, plus committed and
 * alert-sent flags.
 */
package com.zalmerio.logcollection.collection;

public class CollectionAdapterStatus {
	/**
	 * Starts at LOADING_STATUS, which isOk treats as ok, so a new status reports ok.
	 */
	protected int status = CollectionAdapter.LOADING_STATUS;
	protected String message = null;
	protected String errorKey = null;
	protected boolean commited = false;
	protected boolean alertSent = false;
	
	public CollectionAdapterStatus() {
		
	}
	
	public CollectionAdapterStatus(int status) {
		this.status = status;
	}
	/**
	 * Ok and error are the codes LOADING_STATUS and INIT_STATUS. Any other code, such as
	 * RUNNING_STATUS, is neither.
	 */
	public boolean isOk() {
		return getStatus() == CollectionAdapter.LOADING_STATUS;
	}
	
	public boolean isError() {
		return getStatus() == CollectionAdapter.INIT_STATUS;
	}
	
	public void setOk() {
		// Leaves the message and error key as they were, so text from an earlier setErrorMessage
		// stays.
		status = CollectionAdapter.LOADING_STATUS;
	}
	public void setErrorMessage(String msg) {
		status = CollectionAdapter.INIT_STATUS;
		setMessage(msg);
	}
	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
	
	public void setErrorKey(String errorKey) {
		this.errorKey = errorKey;
	}

	public String getErrorKey() {
		return errorKey;
	}

	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public boolean isCommited() {
		return commited;
	}
	public void setCommited(boolean commited) {
		this.commited = commited;
	}
	
	public boolean isAlertSent() {
		return alertSent;
	}
	public void setAlertSent(boolean alertSent) {
		this.alertSent = alertSent;
	}

}
