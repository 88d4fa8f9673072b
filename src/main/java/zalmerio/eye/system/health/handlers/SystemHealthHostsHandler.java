/*
 * Keeps per-host connection check results in SystemHealthRepositoryHostsData, using
 * "monitor_hosts" as its data key. Lookups consult the host's global entry first, so a disabled or
 * unreachable host is reported before any per-account entry is read. Updates take recheck times
 * and severity rules from the host type's configuration and then store the entry under its info
 * key. On a connection failure the handler records the current AddressBook instance. A later
 * lookup made under a different instance resets the recheck time of any failing entry. Every
 * method returns without effect while data is null.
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
	 * Read once when the class loads, with a default of 1: this is how many initial failures get
	 * their severity lowered by one.
	 */
	protected static final int DECREASE_SEVERITY_ON_FIRST_FAILURES = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("system.health.decreaseSeverityOnFirstFailures", 1);
	
	
	
	@Override
	protected String getDataKey()
	{
		return "monitor_hosts";
	}
	
	protected String getInfoKey(String host, int type, String account, String params)
	{
		return SystemHealthRepositoryHostInfo.getInfoKey(host, type, account, params);
	}
	
	public SystemHealthRepositoryHostInfo getHostInfo(String host, int type, String account, String params)
	{
		if(data == null) return null;
		
		SystemHealthRepositoryHostsData hostsData = (SystemHealthRepositoryHostsData)data; 
		
		SystemHealthRepositoryHostInfo info = hostsData.getGlobalHostInfo(host);
		// A global entry that is disabled or has an invalid connection is returned as it is, and
		// the per-key entry is never read.
		if((info != null) && (!info.isEnable() || !info.isConnectionValid())) return info;
		
		String key = getInfoKey(host, type, account, params);
		
		info = hostsData.getHostInfo(key);
		
		// The reference comparison treats any new AddressBook instance as a change, even one with
		// the same contents.
		if((info != null) && !info.isConnectionValid() && (currAddress != AddressBook.getInstanceObjectOnly()))
		{
			//set recheck to -1: to force issue recheck when current address is of different address
			info.setTimeToRecheck(-1);
		}
		
		return info;
	}
	
	public void removeHostInfo(String host, int type, String account, String params)
	{
		if(data == null) return;
		
		SystemHealthRepositoryHostsData hostsData = (SystemHealthRepositoryHostsData)data; 
		
		String key = getInfoKey(host, type, account, params);
		hostsData.removeHostinfo(key);
	}
	
	public void removeHostInfo(SystemHealthRepositoryHostInfo info)
	{
		if(data == null) return;
		
		SystemHealthRepositoryHostsData hostsData = (SystemHealthRepositoryHostsData)data; 
		String key = info.getInfoKey();
		hostsData.removeHostinfo(key);
	}
	
	/**
	 * Removes every entry of the given type whose key is not in infosKeys, so only the listed
	 * entries of that type survive.
	 */
	public void removeHostInfos(int type, HashSet<String> infosKeys)
	{
		if(data == null) return;
		
		SystemHealthRepositoryHostsData hostsData = (SystemHealthRepositoryHostsData)data; 
		SystemHealthRepositoryHostInfo[] hostInfos = hostsData.getHostsInfos();
		
		if(hostInfos != null)
		{
			for(int i=0; i< hostInfos.length; i++)
			{
				SystemHealthRepositoryHostInfo hostInfo = hostInfos[i]; 
				if((hostInfo.getType() == type) && (!infosKeys.contains(hostInfo.getInfoKey())))
				{
					removeHostInfo(hostInfo);
				}
			}
		}
	}

	
	
	public void updateHostInfo(SystemHealthRepositoryHostInfo info)
	{
		updateHostInfo(info, false);
	}
	
	/**
	 * When checkNumberOfFailuers is true, a connection error within the first failures is reported
	 * one severity level lower.
	 */
	public void updateHostInfo(SystemHealthRepositoryHostInfo info, boolean checkNumberOfFailuers)
	{
		if(data == null) return;
		
		String key = info.getInfoKey();
		
		SystemHealthRepositoryHostsData hostsData = (SystemHealthRepositoryHostsData)data; 
		SystemHealthRepositoryHostTypeConfig typeConfig = hostsData.getTypesToConfig(info.getType());
		
		int severity = -1;
		
		// Without a type config, recheck times and status are left untouched, but the entry is
		// still stored with severity -1.
		if(typeConfig != null)
		{
			info.setTimeToRecheck(typeConfig.getRecheckTimeLimit());
			info.setFirstTimeToRecheck(typeConfig.getRecheckFirstTimeLimit());
			
			if(info.isConnectionValid())
			{
				// A negative connection time leaves severity at -1; with thresholds absent,
				// severity is 0.
				if(info.getConnectionTime() >= 0)
				{
					SystemHealthThresholdsConfiguration thresholds = typeConfig.getThresholdsConfig();
					
					if(thresholds != null)
					{
						severity =  SystemHealthHelper.getSeverityByThresholds(thresholds, info.getConnectionTime(), -1d);
					}
					else
					{
						severity = 0;
					}
				}
				
				// Status 2 marks a connection whose severity reached the type's alert level;
				// otherwise status is 1.
				info.setStatus((severity  >= typeConfig.getSeverityAlert()) ? 2 : 1);
			}
			else
			{
				severity = typeConfig.getSeverityForConnectionError(); 
				
				if(checkNumberOfFailuers && (severity > 0) && (DECREASE_SEVERITY_ON_FIRST_FAILURES > 0))
				{
					// For example, an error severity of 3 with the default setting of 1 gives 2 on
					// the first failure and 3 from the second failure on.
					if(info.getFailureCount() <= DECREASE_SEVERITY_ON_FIRST_FAILURES)
					{
						severity--;
					}
				}
				
				info.setStatus(2);
				
				// The identity check runs outside the lock. Inside it, the address book and time
				// are recorded together under the handler's monitor.
				if(currAddress != AddressBook.getInstanceObjectOnly())
				{
					synchronized (this) 
					{
						currAddress = AddressBook.getInstanceObjectOnly();
						lastAddressUpdateTime = System.currentTimeMillis();	
					}
				}
				
			}
		}
		
		info.setSeverity(severity);
		hostsData.setHostinfo(key, info);
	}
	
	
	protected AddressBook currAddress = null;
	protected long lastAddressUpdateTime = -1;
}
