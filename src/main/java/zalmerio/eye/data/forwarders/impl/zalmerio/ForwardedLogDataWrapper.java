/*
 * Holds a source id, a token, a ForwardedLogInfo and a DataPacketsWrapper together as one
 * Serializable object, with a plain getter and setter for each; the constructor stores all four
 * references as given, without null checks.
 */
package zalmerio.eye.data.forwarders.impl.zalmerio;

import java.io.Serializable;

import zalmerio.eye.data.store.collection.DataPacketsWrapper;

public class ForwardedLogDataWrapper implements Serializable{
	
	/**
	 * Fixed so serialized instances stay readable while the field layout stays compatible;
	 * serializing an instance also needs non-null ForwardedLogInfo and DataPacketsWrapper values
	 * to be serializable.
	 */
	private static final long serialVersionUID = 6696734086163636814L;
	protected String sourceId;
	protected String token;
	protected ForwardedLogInfo forwardedLogInfo;
	protected DataPacketsWrapper dataPacketsWrapper;
	
	public ForwardedLogDataWrapper(String sourceId,String token,ForwardedLogInfo forwardedLogInfo,DataPacketsWrapper dataPacketsWrapper){
		this.sourceId = sourceId;
		this.token = token;
		this.forwardedLogInfo = forwardedLogInfo;
		this.dataPacketsWrapper = dataPacketsWrapper;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public ForwardedLogInfo getForwardedLogInfo() {
		return forwardedLogInfo;
	}

	public void setForwardedLogInfo(ForwardedLogInfo forwardedLogInfo) {
		this.forwardedLogInfo = forwardedLogInfo;
	}

	public DataPacketsWrapper getDataPacketsWrapper() {
		return dataPacketsWrapper;
	}

	public void setDataPacketsWrapper(DataPacketsWrapper dataPacketsWrapper) {
		this.dataPacketsWrapper = dataPacketsWrapper;
	}
	
	
}
