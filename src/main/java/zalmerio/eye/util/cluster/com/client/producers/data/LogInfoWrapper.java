/*
 * Pairs a LogInfo with three flags. It is not Serializable: UpdateLogInfoProducerHandler copies
 * its fields into string properties instead of sending the object.
 */
package zalmerio.eye.util.cluster.com.client.producers.data;

import zalmerio.eye.LogInfo;

public class LogInfoWrapper {

	protected LogInfo logInfo = null;
	/**
	 * Defaults to true. While it is true, the handler leaves out the descriptive LogInfo fields
	 * such as the name and time zone.
	 */
	protected boolean reload = true;
	protected boolean collect = false;
	protected boolean delete = false;
	
	
	public LogInfoWrapper(LogInfo logInfo) {
		super();
		this.logInfo = logInfo;
	}
	
	
	public LogInfo getLogInfo() {
		return logInfo;
	}


	public void setLogInfo(LogInfo logInfo) {
		this.logInfo = logInfo;
	}


	public boolean isReload() {
		return reload;
	}


	public void setReload(boolean reload) {
		this.reload = reload;
	}


	public boolean isCollect() {
		return collect;
	}


	public void setCollect(boolean collect) {
		this.collect = collect;
	}


	public boolean isDelete() {
		return delete;
	}


	public void setDelete(boolean delete) {
		this.delete = delete;
	}
}
