package com.zalmerio.logcollection.admin;

import java.util.LinkedList;
import java.util.List;

/**
 * Result of an administration request on a collection unit (such as a save): a numeric status
 * and the messages that explain it.
 */
public class CollectionUnitAdminStatus {

	/**
	 * Status 0 means neither ok nor error; isOk checks for 1 and isError for 2.
	 */
	protected int status = 0;

	/**
	 * Messages keep insertion order; duplicates are kept.
	 */
	protected List messages = new LinkedList();

	public CollectionUnitAdminStatus() {
	}

	public CollectionUnitAdminStatus(int status) {
		setStatus(status);
	}

	public boolean isOk() {
		return getStatus() == 1;
	}

	public boolean isError() {
		return getStatus() == 2;
	}

	public void addMessage(String msg) {
		messages.add(msg);
	}

	public void clearMessages() {
		messages.clear();
	}

	/**
	 * Returns a new array, so changing it does not affect the stored messages.
	 */
	public String[] getMessages() {
		return (String[]) messages.toArray(new String[messages.size()]);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
