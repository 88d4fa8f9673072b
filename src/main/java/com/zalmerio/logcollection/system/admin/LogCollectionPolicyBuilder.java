package com.zalmerio.logcollection.system.admin;

import java.util.LinkedHashMap;

import com.zalmerio.logcollection.system.LogCollectionPolicy;

import zalmerio.eye.data.forwarders.DataForwarderWrapper;

/**
 * Holds a collection policy under edit, with copies of its data forwarders, so that the
 * forwarders can be shown and changed without touching the policy itself.
 */
public class LogCollectionPolicyBuilder {

	protected LogCollectionPolicy logCollectionPolicy = null;

	// copies of the policy's forwarders by id, in the order they were read
	protected LinkedHashMap<String, DataForwarderWrapper> dataForwarderWrappers = new LinkedHashMap<String, DataForwarderWrapper>();

	public LogCollectionPolicyBuilder() {
	}

	public LogCollectionPolicy getLogCollectionPolicy() {
		return logCollectionPolicy;
	}

	public void setLogCollectionPolicy(LogCollectionPolicy logCollectionPolicy) {
		this.logCollectionPolicy = logCollectionPolicy;
	}

	/**
	 * Replaces the builder's forwarders with copies of the policy's; with no policy the builder
	 * has none.
	 */
	public void updateFromLogCollectionPolicy() {
		dataForwarderWrappers.clear();
		if (logCollectionPolicy == null) {
			return;
		}
		DataForwarderWrapper[] wrappers = logCollectionPolicy.getDataForwardersWrappersArray();
		if (wrappers != null) {
			for (int i = 0; i < wrappers.length; i++) {
				DataForwarderWrapper copy = (DataForwarderWrapper) wrappers[i].clone();
				dataForwarderWrappers.put(copy.getId(), copy);
			}
		}
	}

	/**
	 * The builder's forwarders; an empty array when there are none.
	 */
	public DataForwarderWrapper[] getDataForwarderWrappersArray() {
		return dataForwarderWrappers.values().toArray(new DataForwarderWrapper[dataForwarderWrappers.size()]);
	}

}
