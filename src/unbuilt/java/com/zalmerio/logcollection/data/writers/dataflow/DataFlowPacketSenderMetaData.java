/*
 * Serializable holder that pairs a writer key with optional sender metadata; both fields are plain
 * get/set properties.
 */
package com.zalmerio.logcollection.data.writers.dataflow;

import java.io.Serializable;

public class DataFlowPacketSenderMetaData implements Serializable {
	private static final long serialVersionUID = 2775141884965406631L;
	
	protected String writerKey;
	/**
	 * Null until setSenderMeta is called, and it must itself be Serializable so the whole object
	 * can be serialized.
	 */
	protected Serializable senderMeta = null;
	
	public DataFlowPacketSenderMetaData() {
		
	}
	
	public DataFlowPacketSenderMetaData(String writerKey) {
		this.writerKey = writerKey;
	}
	
	public String getWriterKey() {
		return writerKey;
	}
	
	public void setWriterKey(String writerKey) {
		this.writerKey = writerKey;
	}
	
	public Serializable getSenderMeta() {
		return senderMeta;
	}
	
	public void setSenderMeta(Serializable senderMeta) {
		this.senderMeta = senderMeta;
	}
}
