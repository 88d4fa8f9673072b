/*
 * Registry of dashboard view metadata keyed by dashboard id, backed by one map that is created in
 * the constructor and never null. Entries are looked up, optionally created on first access,
 * replaced, removed, and listed by key.
 */
package zalmerio.eye.apps.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class DashboardsViewMetaData implements Serializable {
	
	private static final long serialVersionUID = 213814696209420950L;
	private static final Logger log = Logger.getLogger(DashboardsViewMetaData.class);
	
	protected HashMap<String, DashboardViewMetaData> dashboardsMetaDatas = null;
	
	public DashboardsViewMetaData() {
		dashboardsMetaDatas = new HashMap<>();
	}
	
	/**
	 * With createIfNeeded, a missing id gets a new empty view that is registered under that id
	 * before it is returned. Without it, the result is null for unknown ids.
	 */
	public DashboardViewMetaData getDashboardViewMetaData(
		String dashboardId, boolean createIfNeeded) {
		
		DashboardViewMetaData dashboardMetaData = dashboardsMetaDatas.get(dashboardId);
		
		if (dashboardMetaData == null && createIfNeeded) {
			try {
				dashboardMetaData = new DashboardViewMetaData();
				dashboardMetaData.setId(dashboardId);
				setDashboardViewMetaData(dashboardId, dashboardMetaData);
			}
			catch (Exception e) {
				log.error("Failed to load dashboard view metadata of id " + dashboardId, e);
			}
		}
		
		return dashboardMetaData;
	}
	
	public void setDashboardViewMetaData(String dashboardId, 
		DashboardViewMetaData dashboardMetaData) {
		
		dashboardsMetaDatas.put(dashboardId, dashboardMetaData);
	}
	
	public void removeDashboardviewMetaData(String dashboardId) {
		dashboardsMetaDatas.remove(dashboardId);
	}

	/**
	 * Uses the metadata's own id as the key, so a null id stores it under the null key. It always
	 * returns true.
	 */
	public boolean updateDashboardViewMetaData(DashboardViewMetaData dashboardMetaData) {
		setDashboardViewMetaData(dashboardMetaData.getId(), dashboardMetaData);
		return true;
	}
	
	/**
	 * Returns a new list, so changing it does not touch the registry.
	 */
	public List<String> getDashboardsViewKeys() {
		ArrayList<String> list = new ArrayList<String>();
		list.addAll(dashboardsMetaDatas.keySet());
		
		return list;
	}
}
