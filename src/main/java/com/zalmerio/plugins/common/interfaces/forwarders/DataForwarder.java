package com.zalmerio.plugins.common.interfaces.forwarders;

import org.json.simple.JSONObject;

/**
 * Sends data to another application. It is initialized with its configuration, then for each
 * message preSend, forwardData and postSend are called in turn; close ends it.
 */
public interface DataForwarder {

	public String getName();

	public ForwarderInitResponse init(JSONObject initRequest) throws Exception;

	/**
	 * Checks a configuration without taking it.
	 */
	public ForwarderInitResponse verify(JSONObject configuration) throws Exception;

	public ForwardPreSendResponse preSend(JSONObject preSendRequest) throws Exception;

	public ForwardedDataResponse forwardData(DataMessage dataMessage) throws Exception;

	public ForwardPostSendResponse postSend(JSONObject postSendRequest) throws Exception;

	public boolean close() throws Exception;
}
