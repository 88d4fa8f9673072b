/*
 * Writer metadata extended with a map from a key to per-sender metadata, read and written one
 * entry at a time by key.
 */
package com.zalmerio.logcollection.data.writers.dataflow;

import com.zalmerio.logcollection.data.writers.PacketWriterMetaData;

import java.util.HashMap;
import java.util.Map;

public class DataFlowPacketMetaData extends PacketWriterMetaData{
	
	private static final long serialVersionUID = 4537742181583928543L;
	
	protected Map<String, DataFlowPacketSenderMetaData> dataFlowSendersMetaData = new HashMap<String, DataFlowPacketSenderMetaData>();
	
	public Map<String, DataFlowPacketSenderMetaData> getDataFlowSendersMetaData() {
		return dataFlowSendersMetaData;
	}

	public void setDataFlowSendersMetaData(
			Map<String, DataFlowPacketSenderMetaData> dataFlowMetaData) {
		// Stores the given map itself, so later changes by the caller are seen here.
		this.dataFlowSendersMetaData = dataFlowMetaData;
	}
	
	public void addDataFlowPacketSenderMetaData(String key, DataFlowPacketSenderMetaData meta){
    	// An existing entry under the same key is replaced.
    	dataFlowSendersMetaData.put(key, meta);
    }
    
    public DataFlowPacketSenderMetaData getDataFlowPacketSenderMetaData(String key){
    	// Returns null when no sender metadata exists for the key.
    	return dataFlowSendersMetaData.get(key);
    }   
}
