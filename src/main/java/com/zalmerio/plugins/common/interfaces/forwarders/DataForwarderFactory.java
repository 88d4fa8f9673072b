package com.zalmerio.plugins.common.interfaces.forwarders;

import org.json.simple.JSONObject;

/**
 * Creates initialized forwarders of one name; null when one cannot be made.
 */
public interface DataForwarderFactory {

	public DataForwarder createDataForwarder(JSONObject conf);

	public String getName();
}
