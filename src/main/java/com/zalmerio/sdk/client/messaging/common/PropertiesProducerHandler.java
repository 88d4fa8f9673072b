package com.zalmerio.sdk.client.messaging.common;

import java.io.File;
import java.util.Properties;

import zalmerio.common.messaging.MessageProducerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;

/**
 * Sends the given properties, and any attached files, to the server handler named by handlerKey
 * (an SDK api such as "sdk.generateReport"). The reply is checked for an error; subclasses that
 * read a result override responseArrived.
 */
public class PropertiesProducerHandler extends MessageProducerHandler {

	protected String handlerKey;
	protected Properties prop;
	protected File[] files = null;
	protected Object result = null;

	public PropertiesProducerHandler(String handlerKey, Properties prop) {
		this.handlerKey = handlerKey;
		this.prop = prop;
	}

	@Override
	protected ZalmeRioMessage getRequest() {
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey(handlerKey);
		msg.addProperties(prop);
		if (files != null && files.length > 0)
			msg.setAttachedFiles(files);
		return msg;
	}

	@Override
	protected void responseArrived(ZalmeRioMessage response) {
		updateError(response);
		this.result = response.getData();
	}

	public String getHandlerKey() {
		return handlerKey;
	}

	public Properties getProperties() {
		return prop;
	}

	public File[] getFiles() {
		return files;
	}

	public void setFiles(File[] files) {
		this.files = files;
	}

	/**
	 * The data of the reply, null when it carried none.
	 */
	public Object getResponseData() {
		return result;
	}
}
