/*
 * Serializable holder that ties a writer key to one sender's own serializable metadata and a
 * status wrapper, all set through plain setters.
 */
package com.zalmerio.logcollection.data.writers.dataflow;

import java.io.Serializable;

public class DataFlowPacketSenderMetaData implements Serializable{
	private static final long serialVersionUID = 2775141884965406631L;
	
	protected String writerKey;
	
	protected Serializable senderMeta = null;
	
	protected DataFlowPacketStatusWrapper statusWrapper = null;
	
	/**
	 * Leaves writerKey null until setWriterKey is called.
	 */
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
	public DataFlowPacketStatusWrapper getStatusWrapper() {
		return statusWrapper;
	}
	public void setStatusWrapper(DataFlowPacketStatusWrapper statusWrapper) {
		this.statusWrapper = statusWrapper;
	}	
}
