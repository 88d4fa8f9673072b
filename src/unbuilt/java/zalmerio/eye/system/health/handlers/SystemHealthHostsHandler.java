/*
 * Keeps per-host connection check results in a SystemHealthRepositoryHostsData held in the
 * inherited data field under the key monitor_hosts. Entries are keyed by host, type, account and
 * params. updateHostInfo grades a result against its type's config to set status and severity,
 * then stores it; getHostInfo reads results, and the remove methods delete them.
 * lastAddressUpdateTime is shared by getHostInfo and updateHostInfo to control when a failed
 * entry's recheck time is reset after the address book changes. Every method except getInfoKey
 * does nothing, or returns null, while data is null.
 */
package zalmerio.eye.system.health.handlers;

import java.util.HashSet;

import zalmerio.config.Configuration;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.SystemHealthThresholdsConfiguration;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryHostInfo;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryHostTypeConfig;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryHostsData;

public class SystemHealthHostsHandler extends SystemHealthUnitExternalHandler
{
	/**
	 * Number of first failures whose severity is lowered by one when the caller asks for it; the
	 * default is 1, and 0 or less turns the lowering off.
	 */
	protected static final int DECREASE_SEVERITY_ON_FIRST_FAILURES = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("system.health.decreaseSeverityOnFirstFailures", 1);
	//--------------------------------------------------------------------------
	protected long lastAddressUpdateTime = -1;
	//--------------------------------------------------------------------------
	@Override
	protected String getDataKey()
	{
		return "monitor_hosts";
	}
	//--------------------------------------------------------------------------
	protected String getInfoKey(String host, int type, String account, String params)
	{
		return SystemHealthRepositoryHostInfo.getInfoKey(host, type, account, params);
	}
	//--------------------------------------------------------------------------
	public SystemHealthRepositoryHostInfo getHostInfo(String host, int type, String account, String params)
	{
		if (data == null)
			return null;
		
		SystemHealthRepositoryHostsData hostsData = (SystemHealthRepositoryHostsData) data;
		//get global info
		SystemHealthRepositoryHostInfo info = hostsData.getGlobalHostInfo(host);
		if (info != null && (!info.isEnable() || !info.isConnectionValid()))
		{
			return info;
		}
		
		//get specific info
		String key = getInfoKey(host, type, account, params);
		info = hostsData.getHostInfo(key);
		// After an address book change newer than the one recorded, a failed entry gets its
		// recheck time set to -1. Recording the new time means only the first failed entry looked
		// up after that change is reset.
		if (info != null && !info.isConnectionValid() && AddressBook.getInstance().getLastUpdate() > lastAddressUpdateTime)
		{
			lastAddressUpdateTime = AddressBook.getInstance().getLastUpdate();
			info.setTimeToRecheck(-1);
		}
		return info;	
	}
	//--------------------------------------------------------------------------
	public void removeHostInfo(String host, int type, String account, String params)
	{
		if (data == null)
			return;
		
		SystemHealthRepositoryHostsData hostsData = (SystemHealthRepositoryHostsData) data;
		
		String key = getInfoKey(host, type, account, params);
		hostsData.removeHostinfo(key);
	}
	//--------------------------------------------------------------------------
	public void removeHostInfo(SystemHealthRepositoryHostInfo info)
	{
		if (data == null)
			return;
		
		SystemHealthRepositoryHostsData hostsData = (SystemHealthRepositoryHostsData) data;
		
		String key = info.getInfoKey();
		hostsData.removeHostinfo(key);
	}
	//--------------------------------------------------------------------------
	public void removeHostInfos(int type, HashSet<String> infosKeys)
	{
		if (data == null)
			return;
		
		SystemHealthRepositoryHostsData hostsData = (SystemHealthRepositoryHostsData) data;
		
		// Iterates the array returned by getHostsInfos while removing entries through
		// removeHostInfo.
		SystemHealthRepositoryHostInfo[] hostInfos = hostsData.getHostsInfos();
		
		if (hostInfos != null)
		{
			for (int i = 0; i < hostInfos.length; i++)
			{
				SystemHealthRepositoryHostInfo hostInfo = hostInfos[i];
				if (hostInfo.getType() == type && !infosKeys.contains(hostInfo.getInfoKey()))
				{
					removeHostInfo(hostInfo);
				}
			}
		}
	}
	//--------------------------------------------------------------------------
	public void updateHostInfo(SystemHealthRepositoryHostInfo info)
	{
		updateHostInfo(info, false);
	}
	//--------------------------------------------------------------------------
	public void updateHostInfo(SystemHealthRepositoryHostInfo info, boolean checkNumberOfFailuers)
	{
		if (data == null)
			return;
		
		String key = info.getInfoKey();
		SystemHealthRepositoryHostsData hostsData = (SystemHealthRepositoryHostsData) data;
		
		//update info by monitor config
		SystemHealthRepositoryHostTypeConfig typeConfig = hostsData.getTypesToConfig(info.getType());
		
		// Stays -1 when no type config exists or when a valid connection has a negative connection
		// time; in the first case status is also left unchanged.
		int severity = -1;
		if (typeConfig != null)
		{
			// Recheck times are taken from the type config on every update, replacing any earlier
			// values, including the -1 set by getHostInfo.
			info.setTimeToRecheck(typeConfig.getRecheckTimeLimit());
			info.setFirstTimeToRecheck(typeConfig.getRecheckFirstTimeLimit());
			
			//evaluate valid status
			if (info.isConnectionValid())
			{
				if (info.getConnectionTime() >= 0)
				{
					SystemHealthThresholdsConfiguration thresholds = typeConfig.getThresholdsConfig();
					if (thresholds != null)
					{
						severity = SystemHealthHelper.getSeverityByThresholds(thresholds, info.getConnectionTime(), -1.0);
					}
					else
					{
						//NONE
						severity = 0;
					}
				}
				
				// For example, with an alert severity of 2, a threshold severity of 3 gives status
				// 2 (error) and 1 gives status 1 (OK).
				if (severity >= typeConfig.getSeverityAlert())
				{
					//ERROR
					info.setStatus(2);
				}
				else
				{
					//OK
					info.setStatus(1);
				}
			}
			else
			{
				// Example: config severity 3 with the lowering limit at 1 gives 2 on failure count
				// 1 and 3 from count 2 on; a severity of 0 is never lowered, so it cannot go below
				// 0.
				severity = typeConfig.getSeverityForConnectionError();
				//Check number of first failures
				if (checkNumberOfFailuers && severity > 0 && DECREASE_SEVERITY_ON_FIRST_FAILURES > 0)
				{
					if (info.getFailureCount() <= DECREASE_SEVERITY_ON_FIRST_FAILURES)
					{
						severity = severity - 1;
					}
				}
				//ERROR
				info.setStatus(2);
				// Recording the current address book time stops getHostInfo from resetting this
				// failure's recheck until a newer change arrives.
				lastAddressUpdateTime = AddressBook.getInstance().getLastUpdate();
			}
		}
		
		info.setSeverity(severity);
		
		// Stored under the entry's own key, replacing any earlier result for the same host, type,
		// account and params.
		hostsData.setHostinfo(key, info);
	}
	//--------------------------------------------------------------------------
}
