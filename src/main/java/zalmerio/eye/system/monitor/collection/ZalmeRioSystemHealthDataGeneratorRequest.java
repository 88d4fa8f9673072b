/*
 * Parameter object for the collection data generator. It carries the configuration, the target
 * data, an optional selected group key, and flags for alerts and view-only. By default it sends no
 * alerts and is view-only, so a caller that sets nothing gets a read-only run. The monitor sets
 * both flags the other way.
 */
package zalmerio.eye.system.monitor.collection;

import zalmerio.eye.system.health.repository.collection.SystemHealthRepositoryCollectionData;

public class ZalmeRioSystemHealthDataGeneratorRequest {
	protected SystemHealthCollectionMonitorConfiguration collectionConfig = null;
	protected SystemHealthRepositoryCollectionData data = null;
	/**
	 * Null by default; the monitor leaves it unset.
	 */
	protected String selectedGroupKey = null;
	protected boolean sendAlerts = false;
	protected boolean viewOnly = true;
	
	public SystemHealthCollectionMonitorConfiguration getCollectionConfig() {
		return collectionConfig;
	}
	public void setCollectionConfig(SystemHealthCollectionMonitorConfiguration collectionConfig) {
		this.collectionConfig = collectionConfig;
	}
	public SystemHealthRepositoryCollectionData getData() {
		return data;
	}
	public void setData(SystemHealthRepositoryCollectionData data) {
		this.data = data;
	}
	public String getSelectedGroupKey() {
		return selectedGroupKey;
	}
	public void setSelectedGroupKey(String selectedGroupKey) {
		this.selectedGroupKey = selectedGroupKey;
	}
	public boolean isSendAlerts() {
		return sendAlerts;
	}
	public void setSendAlerts(boolean sendAlerts) {
		this.sendAlerts = sendAlerts;
	}
	public boolean isViewOnly() {
		return viewOnly;
	}
	public void setViewOnly(boolean viewOnly) {
		this.viewOnly = viewOnly;
	}
}
