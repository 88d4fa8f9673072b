/*
 * Holds four retention limits for cached data: gadget, monitor, user-search and temp-search.
 * clearOldData passes this request to each interval directory's shouldDelete, deleteTemp and
 * deleteMaintenance, and those methods interpret the limits.
 */
package zalmerio.eye.data.index.cache;

public class CacheDataMaintenanceRequest {
	protected long maxTimeToKeepGadgetData;
	protected long maxTimeToKeepMonitorData;
	
	protected long maxTimeToKeepUserSearchData;
	protected long maxTimeToKeepTempSearchData;
	
	/**
	 * The parameter order is gadget, user search, temp search, then monitor, which differs from
	 * the field order. Callers must pass the arguments in this parameter order.
	 */
	public CacheDataMaintenanceRequest(long maxTimeToKeepGadgetData, long maxTimeToKeepUserSearchData, long maxTimeToKeepTempSearchData, long maxTimeToKeepMonitorData) {
		this.maxTimeToKeepGadgetData = maxTimeToKeepGadgetData;
		this.maxTimeToKeepMonitorData = maxTimeToKeepMonitorData;
		
		this.maxTimeToKeepUserSearchData = maxTimeToKeepUserSearchData;
		this.maxTimeToKeepTempSearchData = maxTimeToKeepTempSearchData;
	}

	public long getMaxTimeToKeepGadgetData() {
		return maxTimeToKeepGadgetData;
	}

	public void setMaxTimeToKeepGadgetData(long maxTimeToKeepGadgetData) {
		this.maxTimeToKeepGadgetData = maxTimeToKeepGadgetData;
	}

	public long getMaxTimeToKeepUserSearchData() {
		return maxTimeToKeepUserSearchData;
	}

	public void setMaxTimeToKeepUserSearchData(long maxTimeToKeepUserSearchData) {
		this.maxTimeToKeepUserSearchData = maxTimeToKeepUserSearchData;
	}

	public long getMaxTimeToKeepTempSearchData() {
		return maxTimeToKeepTempSearchData;
	}

	public void setMaxTimeToKeepTempSearchData(long maxTimeToKeepTempSearchData) {
		this.maxTimeToKeepTempSearchData = maxTimeToKeepTempSearchData;
	}

	public void setMaxTimeToKeepMonitorData(long maxTimeToKeepMonitorData) {
		this.maxTimeToKeepMonitorData = maxTimeToKeepMonitorData;
	}

	public long getMaxTimeToKeepMonitorData() {
		return maxTimeToKeepMonitorData;
	}
}
