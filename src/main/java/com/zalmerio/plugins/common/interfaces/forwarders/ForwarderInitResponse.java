package com.zalmerio.plugins.common.interfaces.forwarders;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of a forwarder (or data filter) to init or verify: OK until an error message is added.
 */
public class ForwarderInitResponse {
	protected boolean initOk = true;
	protected List<String> messages = new ArrayList<String>();

	public boolean isInitOk() {
		return initOk;
	}

	public void setInitOk(boolean initOk) {
		this.initOk = initOk;
	}

	public List<String> getMessages() {
		return messages;
	}

	public void setMessages(List<String> messages) {
		this.messages = messages;
	}

	public void addMessage(String message) {
		if (messages == null) {
			messages = new ArrayList<String>();
		}
		messages.add(message);
	}

	/**
	 * Adds the message and marks the response as failed.
	 */
	public void addErrorMessage(String message) {
		addMessage(message);
		initOk = false;
	}
}
