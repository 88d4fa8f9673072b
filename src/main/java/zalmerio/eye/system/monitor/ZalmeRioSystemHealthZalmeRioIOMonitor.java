/*
 * Runs one measurement round over ZalmeRio's directories and hands the results to the alert check.
 * monitor resolves the root directory, makes one sharedMap for the round, then calls the
 * configuration, cache, installation and collection steps in that order, and each funnels into
 * updateData with a group type, display name and key. Non-null results are collected and, when
 * alerting is on, passed to checkForMonitor. The base updateData returns null and the base
 * checkForMonitor is empty, so records and alerts come only from overrides.
 */
package zalmerio.eye.system.monitor;

import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.SystemHealthRepositoryMultiData;
import zalmerio.eye.system.health.SystemHealthStatus;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.util.io.ZalmeRioFileSystem;
import zalmerio.eye.util.io.ZalmeRioFileSystemFactory;

/**
 * Base for monitors that inspect ZalmeRio's configuration, cache, installation and collection
 * directories. Subclasses supply updateData and checkForMonitor.
 */
public abstract class ZalmeRioSystemHealthZalmeRioIOMonitor extends ZalmeRioSystemHealthMonitor
{

	/**
	 * Codes passed to updateData so an override can tell which kind of directory is being measured
	 * and pick its thresholds.
	 */
	protected static final int CONFIG_GROUP_TYPE = 1;
	protected static final int CACHE_GROUP_TYPE = 3;
	protected static final int INSTALL_GROUP_TYPE = 4;
	protected static final int COLLECTION_GROUP_TYPE = 6;


	@Override
	public void monitor()
	{

		// Without the ZalmeRio root directory nothing is measured this round.
		File f = new File(Configuration.ZALMERIO_ROOT_PATH).getAbsoluteFile();
		if(!f.exists())
			return;
		
		ZalmeRioFileSystem xfs = ZalmeRioFileSystemFactory.getZalmeRioFileSystem();
		SystemHealthStatus sysHealthStatus = ZalmeRioSystemHealth.getInstance().getSystemHealthStatus();
		
		// With no file system available, nothing is measured or alerted this round.
		if(xfs != null)
		{
			SystemHealthRepositoryMultiData multiData = getMultiData();
			
			// A new sharedMap is made each round, so cached measurements never carry over to the
			// next round.
			HashMap<String, Object> sharedMap = new HashMap<String, Object>();
			
			ArrayList<SystemHealthRepositoryData> resultslist = new ArrayList<SystemHealthRepositoryData>();
			
			SystemHealthRepositoryData result = updateConfigData(sysHealthStatus, xfs, f, sharedMap, multiData);
			if(result != null)
				resultslist.add(result);
			
			result = updateCacheData(sysHealthStatus, xfs, f, sharedMap, multiData);
			if(result != null)
				resultslist.add(result);
			
			if(!Configuration.isWar())
			{
				// The installation directory is taken to be the process's current working
				// directory, and it is not measured when running as a war.
				result = updateInstallationData(sysHealthStatus, xfs, new File("").getAbsoluteFile() , sharedMap, multiData);
				if(result != null)
					resultslist.add(result);
			}
			
			result = updateCollectionData(sysHealthStatus, xfs, f, sharedMap, multiData);
			if(result != null)
				resultslist.add(result);
			
			if(config.isDoAlert())
			{
				checkForMonitor(resultslist);
			}
			
		}
	}
	
	protected void checkForMonitor(ArrayList<SystemHealthRepositoryData> resultslist) {
	}

	
	@Override
	protected SystemHealthRepositoryData createData()
	{
		return new SystemHealthRepositoryMultiData(getKey());
	}
	
	/**
	 * Returns the container that each round's records are attached to; the cast relies on data
	 * having been made as a SystemHealthRepositoryMultiData.
	 */
	protected SystemHealthRepositoryMultiData getMultiData()
	{
		return (SystemHealthRepositoryMultiData)data;
	}
	
	
	protected SystemHealthRepositoryData updateData(SystemHealthStatus sysHealthStatus, ZalmeRioFileSystem xfs, File f, int groupType, String displayName, 
													String key, HashMap<String, Object> sharedMap, SystemHealthRepositoryMultiData multiData)
	{
		return null;
	}
	
	
	protected SystemHealthRepositoryData updateConfigData(SystemHealthStatus sysHealthStatus, ZalmeRioFileSystem xfs, File f, HashMap<String, 
														Object> sharedMap, SystemHealthRepositoryMultiData multiData)
	{
		return updateData(sysHealthStatus, xfs, f, CONFIG_GROUP_TYPE, "Configuration", "config", sharedMap, multiData);
	}
	
	protected SystemHealthRepositoryData updateCacheData(SystemHealthStatus sysHealthStatus, ZalmeRioFileSystem xfs, File f, 
										HashMap<String, Object> sharedMap, SystemHealthRepositoryMultiData multiData)
	{
		return updateData(sysHealthStatus, xfs, f, CACHE_GROUP_TYPE, "Cache", "cache", sharedMap, multiData);
	}

	protected SystemHealthRepositoryData updateInstallationData(SystemHealthStatus sysHealthStatus, ZalmeRioFileSystem xfs, File f, 
												HashMap<String, Object> sharedMap, SystemHealthRepositoryMultiData multiData)
	{
		return updateData(sysHealthStatus, xfs, f, INSTALL_GROUP_TYPE, "Installation", "installation", sharedMap, multiData);
	}
	
	protected SystemHealthRepositoryData updateCollectionData(SystemHealthStatus sysHealthStatus, ZalmeRioFileSystem xfs, File f, 
			HashMap<String, Object> sharedMap, SystemHealthRepositoryMultiData multiData)
	{
		if(multiData == null)
			return null;
		
		List<LogCollectionPolicy> policies = LogCollectionSystemManager.getInstance().getLogCollectionPolicies(null);
		
		// A null or empty policy list returns null, so no collections container is attached.
		// Otherwise the container is attached even if no policy has a file location.
		if(policies != null && policies.size() > 0)
		{
			// Policy records go into this nested container rather than the top-level one, and each
			// uses the key collection_policy_ plus the policy id to stay distinct.
			SystemHealthRepositoryMultiData collectionMultiData = new SystemHealthRepositoryMultiData("collections");
			collectionMultiData.setName("Collections");
		
			for (int i = 0; i < policies.size(); i++)
			{
				LogCollectionPolicy logCollectionPolicy = policies.get(i);
				
				FileLocationInfo fileLocationInfo = logCollectionPolicy.getDefaultFileLocationInfo();
				if (fileLocationInfo != null && fileLocationInfo.getType().equalsIgnoreCase("File") && fileLocationInfo.getPath() != null)
				{
					updateFileCollectionData(sysHealthStatus, xfs, logCollectionPolicy, fileLocationInfo, sharedMap, collectionMultiData);
				}
			}
			
			multiData.setData(collectionMultiData);
			return collectionMultiData;
		}
		
		
		return null;
	}
	
	protected SystemHealthRepositoryData updateFileCollectionData(SystemHealthStatus sysHealthStatus, ZalmeRioFileSystem xfs, LogCollectionPolicy logCollectionPolicy,
											FileLocationInfo fileLocationInfo, HashMap<String, Object> sharedMap, SystemHealthRepositoryMultiData multiData)
	{
		String path = fileLocationInfo.getPath();
		File file = new File(path);
		return updateData(sysHealthStatus, xfs, file, COLLECTION_GROUP_TYPE, "Collection Policy - " + logCollectionPolicy.getName(), "collection_policy_" + logCollectionPolicy.getId(), sharedMap, multiData);
	}
	
	/**
	 * Only the record keyed "installation" counts as per instance, so on non-master nodes the
	 * network monitor alerts on the installation directory alone.
	 */
	protected boolean isRepositoryDataPerInstance(SystemHealthRepositoryData data)
	{
		return data.getKey().equalsIgnoreCase("installation");
	}

}
