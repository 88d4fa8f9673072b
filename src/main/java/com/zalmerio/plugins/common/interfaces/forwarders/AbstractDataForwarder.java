package com.zalmerio.plugins.common.interfaces.forwarders;

import org.json.simple.JSONObject;

/**
 * Base of the forwarders: keeps the init request and the configuration, sends through
 * internalForwardData, and commits nothing unless a subclass batches. initialized is set by the
 * subclasses that need to know it.
 */
public abstract class AbstractDataForwarder implements DataForwarder {

	public static final String CONFIGURATION_JSON_KEY = "configuration";

	protected JSONObject initRequest = null;
	protected JSONObject configuration = null;
	protected boolean initialized = false;

	protected abstract ForwardedDataResponse internalForwardData(DataMessage dataMessage) throws Exception;

	/**
	 * Keeps the init request and its "configuration" object; false (with a message) when there is
	 * no request.
	 */
	protected boolean commonInit(JSONObject initRequest, ForwarderInitResponse response) {
		this.initRequest = initRequest;
		if (initRequest == null) {
			if (response != null) {
				response.addErrorMessage("No init request was supplied");
			}
			return false;
		}
		Object conf = initRequest.get(CONFIGURATION_JSON_KEY);
		if (conf instanceof JSONObject) {
			this.configuration = (JSONObject) conf;
		}
		return true;
	}

	/**
	 * The value under key as a string; defaultValue when it is missing or empty.
	 */
	protected String getJsonConfigurationValue(JSONObject configuration, String key, String defaultValue) {
		if (configuration == null || key == null) {
			return defaultValue;
		}
		Object value = configuration.get(key);
		if (value == null) {
			return defaultValue;
		}
		String valueStr = value.toString();
		return valueStr.isEmpty() ? defaultValue : valueStr;
	}

	@Override
	public ForwardPreSendResponse preSend(JSONObject preSendRequest) throws Exception {
		return new ForwardPreSendResponse(true);
	}

	/**
	 * A null message is answered with an error.
	 */
	@Override
	public ForwardedDataResponse forwardData(DataMessage dataMessage) throws Exception {
		if (dataMessage == null) {
			return ForwardedDataResponse.error("No data message");
		}
		ForwardedDataResponse response = internalForwardData(dataMessage);
		return response != null ? response : ForwardedDataResponse.error("Data forwarder " + getName() + " gave no response");
	}

	@Override
	public ForwardPostSendResponse postSend(JSONObject postSendRequest) throws Exception {
		return new ForwardPostSendResponse(true);
	}

	/**
	 * Sends what a batching forwarder holds back; a forwarder that sends each message at once has
	 * nothing to commit.
	 */
	public boolean commit() throws Exception {
		return true;
	}

	public JSONObject getInitRequest() {
		return initRequest;
	}

	public JSONObject getConfiguration() {
		return configuration;
	}

	public boolean isInitialized() {
		return initialized;
	}
}
