/*
 * Tracks, for each alert type and key, the first and latest alert timestamps and an alert count,
 * all in one map that every method locks on. Callers record alerts with updateLatestAlertTimestamp
 * and read them back by the same type and key, which getAlertKey joins into one string.
 * removeLatestAlertTimestamp instead takes that joined string. Readers get single values, a copy
 * of one entry, or clones of all entries, so the objects they receive are separate from the stored
 * ones.
 */
package zalmerio.eye.system.alerts.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SystemAlertsMetaData implements Serializable
{
	private static final long serialVersionUID = 5270261098209978833L;
	
	protected HashMap<String, SystemAlertMetaData> alertsMetaDatas = new HashMap<String, SystemAlertMetaData>();
	
	public void updateLatestAlertTimestamp(int type, String key, long timestamp)
	{
		String alertKey =  getAlertKey(type, key);
		// The lock is on the shared map, so calls for any type and key run one at a time.
		synchronized(alertsMetaDatas)
		{
			// A timestamp of -1 clears the entry, and the getters then report -1 and a count of 0.
			// For type 3 and key "disk", calls with 100 then 250 give min 100, max 250 and count
			// 2; a following -1 removes "3_disk".
			if(timestamp == -1)
				alertsMetaDatas.remove(alertKey);
			else
			{
				SystemAlertMetaData alertMetaData = alertsMetaDatas.get(alertKey);
				if(alertMetaData == null)
				{
					alertMetaData = new SystemAlertMetaData();
					alertMetaData.setKey(alertKey);
					alertMetaData.setMinAlertTimestamp(timestamp);
					alertMetaData.setMaxAlertTimestamp(timestamp);
					alertMetaData.incrementAlertsCount(1);
					alertsMetaDatas.put(alertKey, alertMetaData);
				}
				else
				{
					// The max is replaced without comparison, so an older timestamp passed later
					// lowers it; the min is set only when the entry is created.
					alertMetaData.setMaxAlertTimestamp(timestamp);
					alertMetaData.incrementAlertsCount(1);
				}
			}
		}
	}
	
	/**
	 * Expects the joined key from getAlertKey, not a type and key.
	 */
	public void removeLatestAlertTimestamp(String alertKey)
	{
		synchronized(alertsMetaDatas)
		{
			alertsMetaDatas.remove(alertKey);
		}
	}
	
	public long getFirstAlertTimestamp(int type, String key)
	{
		String alertKey =  getAlertKey(type, key);
		synchronized(alertsMetaDatas)
		{
			SystemAlertMetaData alertMetaData = alertsMetaDatas.get(alertKey);
			if(alertMetaData == null)
				return -1;
			else
				return alertMetaData.getMinAlertTimestamp();
		}
	}
	
	public long getLatestAlertTimestamp(int type, String key)
	{
		String alertKey =  getAlertKey(type, key);
		synchronized(alertsMetaDatas)
		{
			SystemAlertMetaData alertMetaData = alertsMetaDatas.get(alertKey);
			if(alertMetaData == null)
				return -1;
			else
				return alertMetaData.getMaxAlertTimestamp();
		}
	}
	
	public int getAlertsCount(int type, String key)
	{
		String alertKey =  getAlertKey(type, key);
		synchronized(alertsMetaDatas)
		{
			SystemAlertMetaData alertMetaData = alertsMetaDatas.get(alertKey);
			if(alertMetaData == null)
				return 0;
			else
				return alertMetaData.getAlertsCount();
		}
	}
	
	/**
	 * Returns null when there is no entry; otherwise it returns a copy made under the lock, so
	 * changes to the copy do not reach the map.
	 */
	public SystemAlertMetaData getSystemAlertMetaData(int type, String key)
	{
		SystemAlertMetaData alertMetaData = null;
		String alertKey =  getAlertKey(type, key);
		synchronized(alertsMetaDatas)
		{
			SystemAlertMetaData tmp = alertsMetaDatas.get(alertKey);
			if(tmp != null)
				alertMetaData = new SystemAlertMetaData(tmp);
		}
		return alertMetaData;
	}

	public HashMap<String, SystemAlertMetaData> getAllSystemAlertMetaDatas()
	{
		HashMap<String, SystemAlertMetaData> allSystemAlertMetaDatas = new  HashMap<String, SystemAlertMetaData>();
		
		// The map is copied under its lock before iterating.
		HashMap<String, SystemAlertMetaData> tmp;
		synchronized(alertsMetaDatas)
		{
			tmp = new HashMap<String, SystemAlertMetaData>(alertsMetaDatas);
		}
		Iterator<Map.Entry<String, SystemAlertMetaData>> it = tmp.entrySet().iterator();
		Map.Entry<String, SystemAlertMetaData> entry = null;
		String key = null;
		SystemAlertMetaData alertMetaData = null;
		while(it.hasNext())
		{
			entry = it.next();
			key = entry.getKey();
			alertMetaData = entry.getValue();
			try
			{
				allSystemAlertMetaDatas.put(key, (SystemAlertMetaData) alertMetaData.clone());
			}
			catch(CloneNotSupportedException e){}
		}
		
		return allSystemAlertMetaDatas;
	}
	
	/**
	 * For example, 3 and "disk" give "3_disk"; a null key gives "3_null", the same as the string
	 * "null".
	 */
	public static String getAlertKey(int type, String key)
	{
		return type + "_" + key;
	}
}
