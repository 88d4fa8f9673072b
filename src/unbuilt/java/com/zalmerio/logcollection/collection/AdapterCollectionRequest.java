/*
 * Carries the settings for one collection run by an adapter: its data source, filters, CPU limit,
 * directory and path, proxy flag, alert timing state, and a free-form map of extra values. setDs
 * links the data source back to this request, and clone gives a shallow copy.
 */
package com.zalmerio.logcollection.collection;

import com.zalmerio.logcollection.data.filters.FilterManager;
import com.zalmerio.logcollection.system.LogCollectionPolicy;

import java.util.HashMap;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.FilterCollection;

public class AdapterCollectionRequest implements Cloneable
{
	/**
	 * Both defaults are read once, when the class loads. The first-alert default is -1, and the
	 * successive-alert default is 15 × 60000 = 900000 ms.
	 */
	public static long SEND_COLLECTION_FIRST_ALERT_AFTER					=	Configuration.getInstance().getPropertiesManager().getPropertyAsLong("collection.sendFirstAlertAfter", -1);
	public static long SEND_COLLECTION_SUCCESSIVE_ALERTS_AFTER				=	Configuration.getInstance().getPropertiesManager().getPropertyAsLong("collection.sendSuccessiveAlertsAfter", 15 * 60000); // 15 minutes
	protected CollectionAdapter adapter;
	protected CollectionDataSource ds;
	protected boolean collectAllData	=	false;
	protected FilterManager filterMgr;
	protected FilterCollection filterCollection;
	protected double cpuLimit			=	-1;
	protected String chId;
	protected long lastSuccessfulRun;
	/**
	 * These are copied from the static defaults when each request is built, so later changes to
	 * those statics leave existing requests unchanged. The setters override them for a single
	 * request.
	 */
	protected long minTimeForFirstAlert			=	SEND_COLLECTION_FIRST_ALERT_AFTER;
	protected long minTimeForSuccessiveAlerts	=	SEND_COLLECTION_SUCCESSIVE_ALERTS_AFTER;
	protected long lastAlertSent		=	-1;
	protected LogCollectionPolicy logCollectionPolicy;
	protected HashMap extraData;
	protected String directory;
	protected String fnlPath;
	protected boolean useProxy			=	false;

	public CollectionAdapter getAdapter()
	{
		return adapter;
	}

	public void setCollectionAdapter(CollectionAdapter adapter)
	{
		this.adapter = adapter;
	}

	public CollectionDataSource getDs()
	{
		return ds;
	}

	/**
	 * Keeps a two-way link by telling the source which request it belongs to. A null source is
	 * stored without that back link.
	 */
	public void setDs(CollectionDataSource ds)
	{
		this.ds = ds;
		if(ds != null)
			ds.setRequest(this);
	}

	/**
	 * Creates the map on first use, and a repeated key replaces the earlier value.
	 */
	public void addExtraData(String key, Object value)
	{
		if(extraData == null)
			extraData = new HashMap();
		extraData.put(key, value);
	}

	/**
	 * Returns null both when no map exists yet and when the key is absent.
	 */
	public Object getExtraData(String key)
	{
		if(extraData == null)
			return null;
		return extraData.get(key);
	}

	public boolean isCollectAllData()
	{
		return collectAllData;
	}

	public void setCollectAllData(boolean collectAllData)
	{
		this.collectAllData = collectAllData;
	}

	public FilterManager getFilterMgr()
	{
		return filterMgr;
	}

	public void setFilterMgr(FilterManager filterMgr)
	{
		this.filterMgr = filterMgr;
	}

	public FilterCollection getFilterCollection()
	{
		return filterCollection;
	}

	public void setFilterCollection(FilterCollection filterCollection)
	{
		this.filterCollection = filterCollection;
	}


	public double getCpuLimit()
	{
		return cpuLimit;
	}

	public void setCpuLimit(double cpuLimit)
	{
		this.cpuLimit = cpuLimit;
	}


	public String getChId()
	{
		return chId;
	}

	public void setChId(String chId)
	{
		this.chId = chId;
	}

	public long getLastSuccessfulRun()
	{
		return lastSuccessfulRun;
	}

	public void setLastSuccessfulRun(long lastSuccessfulRun)
	{
		this.lastSuccessfulRun = lastSuccessfulRun;
	}

	public long getMinTimeForFirstAlert()
	{
		return minTimeForFirstAlert;
	}

	public void setMinTimeForFirstAlert(long minTimeForFirstAlert)
	{
		this.minTimeForFirstAlert = minTimeForFirstAlert;
	}

	public long getMinTimeForSuccessiveAlerts()
	{
		return minTimeForSuccessiveAlerts;
	}

	public void setMinTimeForSuccessiveAlerts(long minTimeForSuccessiveAlerts)
	{
		this.minTimeForSuccessiveAlerts = minTimeForSuccessiveAlerts;
	}

	public long getLastAlertSent()
	{
		return lastAlertSent;
	}

	public void setLastAlertSent(long lastAlertSent)
	{
		this.lastAlertSent = lastAlertSent;
	}

	public LogCollectionPolicy getLogCollectionPolicy()
	{
		return logCollectionPolicy;
	}

	public void setLogCollectionPolicy(LogCollectionPolicy logCollectionPolicy)
	{
		this.logCollectionPolicy = logCollectionPolicy;
	}

	public HashMap getExtraData()
	{
		return extraData;
	}

	/**
	 * Replaces the whole map, and null is allowed. After a null, addExtraData starts a new map.
	 */
	public void setExtraData(HashMap extraData)
	{
		this.extraData = extraData;
	}

	public String getDirectory()
	{
		return directory;
	}

	public void setDirectory(String directory)
	{
		this.directory = directory;
	}

	public boolean isUseProxy()
	{
		return useProxy;
	}

	public void setUseProxy(boolean useProxy)
	{
		this.useProxy = useProxy;
	}

	/**
	 * Object.clone copies fields one by one, so a clone shares the adapter, data source, filters,
	 * policy and extraData map with this request. Extra data added through one is then seen by the
	 * other, as long as the map already existed when the clone was made.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	public String getFnlPath()
	{
		return fnlPath;
	}

	public void setFnlPath(String fnlPath)
	{
		this.fnlPath = fnlPath;
	}

}
