/*
 * Carries the per-run settings a collection adapter works with: its data source, filters, CPU
 * limit, policy, alert timing and free-form extra data. The adapter and the data source each keep
 * a reference back to the request, set through setCollectionAdapter and setDs. The alert timing
 * fields start from two class-wide values read once from configuration. clone gives a shallow copy
 * that shares every referenced object, including the extra-data map.
 */
package com.zalmerio.logcollection.collection;

import com.zalmerio.logcollection.data.filters.FilterManager;
import com.zalmerio.logcollection.system.LogCollectionPolicy;

import java.util.HashMap;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.FilterCollection;

public class AdapterCollectionRequest implements Cloneable {
	/**
	 * Read once when the class loads, and -1 when the property is absent. Each instance copies it
	 * into minTimeForFirstAlert at construction, so changing this static later affects only
	 * requests created afterwards.
	 */
	public static long SEND_COLLECTION_FIRST_ALERT_AFTER = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsLong("collection.sendFirstAlertAfter", -1);
	/**
	 * Defaults to 15000 * 60 = 900000 when the property is absent. Like the value above, it is
	 * copied into each new request.
	 */
	public static long SEND_COLLECTION_SUCCESSIVE_ALERTS_AFTER = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsLong("collection.sendSuccessiveAlertsAfter", 15000 * 60);

	protected CollectionAdapter adapter;
	protected CollectionDataSource ds;
	protected boolean collectAllData = false;
	protected FilterManager filterMgr;
	protected FilterCollection filterCollection;
	/**
	 * Starts at -1 and changes only through setCpuLimit.
	 */
	protected double cpuLimit = -1;
	protected String chId;
	protected long lastSuccessfulRun;
	protected long minTimeForFirstAlert = SEND_COLLECTION_FIRST_ALERT_AFTER;
	protected long minTimeForSuccessiveAlerts = SEND_COLLECTION_SUCCESSIVE_ALERTS_AFTER;
	/**
	 * Starts at -1 and changes here only through setLastAlertSent.
	 */
	protected long lastAlertSent = -1;
	protected LogCollectionPolicy logCollectionPolicy;
	protected HashMap extraData;
	protected String directory;
	protected String fnlPath;
	protected boolean useProxy = false;
	protected boolean saveNoEventsMeta = false;
	protected boolean forceWriteMeta = false;
	
	public CollectionAdapter getAdapter() {
		return adapter;
	}
	public void setCollectionAdapter(CollectionAdapter adapter) {
		this.adapter = adapter;
	}
	public CollectionDataSource getDs() {
		return ds;
	}
	public void setDs(CollectionDataSource ds) {
		this.ds = ds;
		// Links the data source back to this request. Setting null or a new source does not unlink
		// the previous one, which still refers to this request.
		if (ds != null)
			ds.setRequest(this);
		
	}
	public void addExtraData(String key, Object value) {
		// The map is created on the first write, so a request with no extra data keeps extraData
		// null and getExtraData() can return null.
		if (extraData == null)
			extraData = new HashMap();
		extraData.put(key, value);
	}
	
	public Object getExtraData(String key) {
		// Returns null when no map exists, when the key is absent and when the key maps to null,
		// so callers can't tell these cases apart.
		if (extraData == null)
			return null;
		else
			return extraData.get(key);
	}
	public boolean isCollectAllData() {
		return collectAllData;
	}
	public void setCollectAllData(boolean collectAllData) {
		this.collectAllData = collectAllData;
	}
	public FilterManager getFilterMgr() {
		return filterMgr;
	}
	public void setFilterMgr(FilterManager filterMgr) {
		this.filterMgr = filterMgr;
	}
	public FilterCollection getFilterCollection() {
		return filterCollection;
	}
	public void setFilterCollection(FilterCollection filterCollection) {
		this.filterCollection = filterCollection;
	}
	public double getCpuLimit() {
		return cpuLimit;
	}
	public void setCpuLimit(double cpuLimit) {
		this.cpuLimit = cpuLimit;
	}
	public String getChId() {
		return chId;
	}
	public void setChId(String chId) {
		this.chId = chId;
	}
	public long getLastSuccessfulRun() {
		return lastSuccessfulRun;
	}
	public void setLastSuccessfulRun(long lastSuccessfulRun) {
		this.lastSuccessfulRun = lastSuccessfulRun;
	}
	public long getMinTimeForFirstAlert() {
		return minTimeForFirstAlert;
	}
	public void setMinTimeForFirstAlert(long minTimeForFirstAlert) {
		this.minTimeForFirstAlert = minTimeForFirstAlert;
	}
	public long getMinTimeForSuccessiveAlerts() {
		return minTimeForSuccessiveAlerts;
	}
	public void setMinTimeForSuccessiveAlerts(long minTimeForSuccessiveAlerts) {
		this.minTimeForSuccessiveAlerts = minTimeForSuccessiveAlerts;
	}
	public long getLastAlertSent() {
		return lastAlertSent;
	}
	public void setLastAlertSent(long lastAlertSent) {
		this.lastAlertSent = lastAlertSent;
	}
	public LogCollectionPolicy getLogCollectionPolicy() {
		return logCollectionPolicy;
	}
	public void setLogCollectionPolicy(LogCollectionPolicy logCollectionPolicy) {
		this.logCollectionPolicy = logCollectionPolicy;
	}
	public HashMap getExtraData() {
		return extraData;
	}
	public void setExtraData(HashMap extraData) {
		this.extraData = extraData;
	}
	public String getDirectory() {
		return directory;
	}
	public void setDirectory(String directory) {
		this.directory = directory;
	}
	public boolean isUseProxy() {
		return useProxy;
	}
	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies field values only, so the copy shares adapter, ds, filters, policy
		// and the extraData map with this request. Implementing Cloneable lets the call succeed.
		return super.clone();
	}
	public String getFnlPath() {
		return fnlPath;
	}
	public void setFnlPath(String fnlPath) {
		this.fnlPath = fnlPath;
	}
	public boolean isSaveNoEventsMeta() {
		return saveNoEventsMeta;
	}
	public void setSaveNoEventsMeta(boolean saveNoEventsMeta) {
		this.saveNoEventsMeta = saveNoEventsMeta;
	}
	public boolean isForceWriteMeta() {
		return forceWriteMeta;
	}
	public void setForceWriteMeta(boolean forceWriteMeta) {
		this.forceWriteMeta = forceWriteMeta;
	}
}
