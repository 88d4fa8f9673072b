/*
 * Mutable holder of license grace-period state and collected messages, with -1 marking a time or
 * period that is not yet set.
 */
package zalmerio.eye.security;

import java.util.ArrayList;
import java.util.List;

public class ZalmeRioLicenseGraceInfo {
	private boolean allowGrace;
	private long graceStartTime = -1l;
	private long gracePeriod = -1l;
	private long gracePeriodEndTime = -1l;
	/**
	 * Raw list of message strings; getMessages hands out this live list, not a copy.
	 */
	private List messages = new ArrayList();
	
	/**
	 * Restores the initial values; messages gets a new list, so lists handed out earlier keep
	 * their contents.
	 */
	public void reset(){
		this.allowGrace = false;
		this.graceStartTime = -1l;
		this.gracePeriod = -1l;
		this.gracePeriodEndTime = -1l;
		this.messages = new ArrayList();
	}

	public boolean isAllowGrace() {
		return allowGrace;
	}

	public void setAllowGrace(boolean allowGrace) {
		this.allowGrace = allowGrace;
	}

	public long getGraceStartTime() {
		return graceStartTime;
	}

	public void setGraceStartTime(long graceStartTime) {
		this.graceStartTime = graceStartTime;
	}

	public long getGracePeriod() {
		return gracePeriod;
	}

	public void setGracePeriod(long gracePeriod) {
		this.gracePeriod = gracePeriod;
	}

	public long getGracePeriodEndTime() {
		return gracePeriodEndTime;
	}

	public void setGracePeriodEndTime(long gracePeriodEndTime) {
		this.gracePeriodEndTime = gracePeriodEndTime;
	}

	public List getMessages() {
		return messages;
	}

	public void setMessages(List messages) {
		this.messages = messages;
	}
	
	public void addMessage(String message){
		this.messages.add(message);
	}
}
