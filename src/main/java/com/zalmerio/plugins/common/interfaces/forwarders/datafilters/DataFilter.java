package com.zalmerio.plugins.common.interfaces.forwarders.datafilters;

import com.zalmerio.plugins.common.interfaces.forwarders.DataMessage;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwarderInitResponse;

import org.json.simple.JSONObject;

/**
 * Decides which messages a forwarder gets. The init request holds "configuration" and "lbmId".
 */
public interface DataFilter {

	public ForwarderInitResponse init(JSONObject initRequest) throws Exception;

	/**
	 * The message to go on with (possibly changed), or null when it is rejected.
	 */
	public DataMessage apply(DataMessage dataMessage);

	public boolean close() throws Exception;
}
