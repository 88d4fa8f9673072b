/*
 * Measures how fast the file system answers metadata calls for the configuration, installation and
 * collection-policy directories, and raises response-time alerts per path. updateData times a loop
 * of exists, isDirectory, lastModified and length calls. It stores each sample in a per-path ring
 * buffer in disksDataMap and averages the samples that fall inside usageAverageSamplingTime, while
 * sharedMap lets directories on an already measured path reuse that round's result.
 * checkForMonitor then groups the round's response-time records by path, takes the worst severity
 * and sends a problem alert or a positive alert for each path. start should run before the first
 * measurement so the ring size reflects the sampling window.
 */
package zalmerio.eye.system.monitor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.SystemHealthRepositoryMultiData;
import zalmerio.eye.system.health.SystemHealthStatus;
import zalmerio.eye.system.health.SystemHealthThresholdsConfiguration;
import zalmerio.eye.util.io.ZalmeRioFileSystem;

public class ZalmeRioSystemHealthNetworkMonitor extends ZalmeRioSystemHealthZalmeRioIOMonitor
{
	
	/**
	 * Number of times the four metadata calls are repeated per measurement; a negative value makes
	 * updateData return null.
	 */
	protected int numOfIterations = 100;
	
	protected int numberOfIterationsToVerify = 0;
	
	protected SystemHealthRepositoryDiskRTData rtData = null;
	
	protected HashMap<String, Integer> failureCountersMap = new HashMap<String, Integer>();

	/**
	 * Averaging window, compared with gaps between System.currentTimeMillis stamps; when a config
	 * is given it defaults to the value of "1h", otherwise it stays -1.
	 */
	protected long usageAverageSamplingTime = -1;
	
	/**
	 * Ring-buffer length for each new path history; it stays 2 unless start raises it.
	 */
	int samplingNumber = 2;
	
	protected HashMap<String, DiskPerformanceData> disksDataMap = new HashMap<String, ZalmeRioSystemHealthNetworkMonitor.DiskPerformanceData>();
	

	@Override
	public void init(SystemHealthMonitorConfiguration config)
	{
		super.init(config);
		
		if(config != null)
		{
			numOfIterations = config.getPropertyAsInt("numberOfIterations", numOfIterations);
			numberOfIterationsToVerify  = config.getPropertyAsInt("numberOfIterationsToVerify", numberOfIterationsToVerify);
			usageAverageSamplingTime = config.getPropertyAsTime("usageAverageSamplingTime", "1h");
		}
	}
	
	@Override
	public void start()
	{
		super.start();
		
		// Example: if the window is 60 times monitorDelay, number is 60 and the ring gets 61
		// slots, one more than the samples that fit in the window; when number is 2 or less the
		// size stays 2.
		if(usageAverageSamplingTime > 0 && monitorDelay > 0)
		{
			int number = (int)(usageAverageSamplingTime / monitorDelay);
			if(number > samplingNumber)
				samplingNumber = number + 1;
			
		}
	}
	
	@Override
	protected SystemHealthRepositoryData createData()
	{

		return new SystemHealthRepositoryDiskNetworkData(getKey());
	}
	
	
	/**
	 * Creates a path's history on first use; the arrays are sized from samplingNumber at that
	 * moment and are never resized later. pos -1 marks an empty ring, so the first sample lands in
	 * slot 0.
	 */
	protected DiskPerformanceData getDiskPerformanceData(String path)
	{
		DiskPerformanceData result = disksDataMap.get(path);
		if(result == null)
		{
			result = new DiskPerformanceData();
			result.responseTimes = new long[samplingNumber];
			result.times = new long[samplingNumber];
			result.pos = -1;
			disksDataMap.put(path, result);
		}
		
		return result;
	}
	

	
	@Override	
	protected void checkForMonitor(ArrayList<SystemHealthRepositoryData> resultslist)
	{
		// Non-master nodes consider only records that isRepositoryDataPerInstance accepts, which
		// the helper below applies at every nesting level.
		boolean isMaster = Configuration.getInstance().isMaster();
		
		HashMap<String, List<SystemHealthRepositoryData>> map = new HashMap<String, List<SystemHealthRepositoryData>>();
		checkForMonitor(isMaster, resultslist, map);
		
		Iterator<String> iterator = map.keySet().iterator();
		while(iterator.hasNext())
		{
			String path = iterator.next();
			List<SystemHealthRepositoryData> list = map.get(path);
			
			checkForMonitor( list, path);
		}
		
	}
	
	/**
	 * Recursively flattens multi-data containers and groups the response-time records by path.
	 * Records of any other type are ignored. On a non-master node, a container is only entered if
	 * its own key is "installation", so the nested "collections" container is skipped there.
	 */
	protected void checkForMonitor(boolean isMaster, List<SystemHealthRepositoryData> resultslist, Map<String, List<SystemHealthRepositoryData>> map)
	{
		for (int i = 0; i < resultslist.size(); i++)
		{
			SystemHealthRepositoryData systemHealthRepositoryData = resultslist.get(i);
			if(isMaster || isRepositoryDataPerInstance(systemHealthRepositoryData))
			{
				if(systemHealthRepositoryData instanceof SystemHealthRepositoryMultiData)
				{
					SystemHealthRepositoryMultiData multiData = (SystemHealthRepositoryMultiData)systemHealthRepositoryData;
					List<SystemHealthRepositoryData> list = multiData.getAllDataAsList();
					checkForMonitor(isMaster, list, map);
				}
				else if(systemHealthRepositoryData instanceof SystemHealthRepositoryDiskRTData)
				{
					SystemHealthRepositoryDiskRTData networkData = (SystemHealthRepositoryDiskRTData)systemHealthRepositoryData;
					String path = networkData.getPath();
					List<SystemHealthRepositoryData> list = map.get(path);
					if(list == null)
					{
						list = new ArrayList<SystemHealthRepositoryData>();
						map.put(path, list);
					}
					list.add(networkData);
				}
			}
		}
	}
	
	
	/**
	 * The worst severity counts only from records whose averaging period covers the full window.
	 * If none qualifies, severity stays -1 and no alert is sent. Example: one record with severity
	 * 1 and a full period and one with severity 3 and a short period give severity 1.
	 */
	protected void checkForMonitor(List<SystemHealthRepositoryData> resultslist, String path)
	{
		int severity = -1;
		
		for (int i = 0; i < resultslist.size(); i++)
		{
			SystemHealthRepositoryDiskRTData systemHealthRepositoryData = (SystemHealthRepositoryDiskRTData)resultslist.get(i);
			if(severity < systemHealthRepositoryData.getSeverity() && systemHealthRepositoryData.getTimePeriod()>= usageAverageSamplingTime)
				severity = systemHealthRepositoryData.getSeverity();
		}
		
		if(severity == -1)
			return;
	
		SystemHealthRepositoryDiskRTData rtData = null;
		// The key joins the machine key and the sanitised path, so alert throttling by
		// SystemAlertsManager is per machine and path.
		String key = getMachineKey() + "_" + SystemHealthHelper.replaceKeySpecialChars(path);
		if(isSeverityAlert(severity))
		{
			if(SystemAlertsManager.getInstance().shouldSendAlert(SystemAlertsManager.SystemAlertsTypes.CONFIGURATION_RESPONSE_TIME, key, config.getAlertPolicyId()))
			{
			
				StringBuffer message = new StringBuffer();
				message.append("ZalmeRio network performance alert monitor on path " + path + ":\n<br>");
				// Only records that are alerting on their own over a full window are listed;
				// rtData ends as the last of them, and its response time fills
				// DISK_SPACE_RESPONSE_TIME.
				for (int i = 0; i < resultslist.size(); i++)
				{
					SystemHealthRepositoryDiskRTData systemHealthRepositoryData = (SystemHealthRepositoryDiskRTData)resultslist.get(i);
					
					
					if(isSeverityAlert(systemHealthRepositoryData.getSeverity()) && systemHealthRepositoryData.getTimePeriod()>= usageAverageSamplingTime)
					{
						rtData = systemHealthRepositoryData;
						message.append(systemHealthRepositoryData.getAlertDescription());
						message.append("\n<br>");
					}
				}
							

				SystemAlert alert = new SystemAlert(SystemAlertsManager.SystemAlertsTypes.CONFIGURATION_RESPONSE_TIME, key, config.getAlertPolicyId(), config.getAlertTemplateId(), 
						2, "SYSTEM_HEALTH", message.toString());
				HashMap<String,Object> extraData = new HashMap<String, Object>();
				extraData.put("ALERT_SUBJECT", "");
				extraData.put("DISK_SPACE_PATH", path);
				
				// A response time of -1 marks a path that was not measured, which leaves this
				// field empty.
				extraData.put("DISK_SPACE_RESPONSE_TIME", rtData != null && rtData.getResponseTime() != -1 ? rtData.formatDecimal(rtData.getResponseTimeInMS()): "");

				
				extraData.put("ALERT_CONTENT", "XPLG_HTML:" + message.toString());
				extraData.put("PATH", path);
				alert.setExtraData(extraData);
				
				SystemAlertsManager.getInstance().addAlert(alert);
			}
		}
		else if(isSeverityPositiveAlert(severity) && SystemAlertsManager.getInstance().shouldSendPositiveAlert(SystemAlertsManager.SystemAlertsTypes.CONFIGURATION_RESPONSE_TIME, key))
		{
			StringBuffer message = new StringBuffer();
			message.append("ZalmeRio network performance alert monitor on path " + path + ":\n<br>");
			for (int i = 0; i < resultslist.size(); i++)
			{
				SystemHealthRepositoryData systemHealthRepositoryData = resultslist.get(i);
				rtData = (SystemHealthRepositoryDiskRTData)systemHealthRepositoryData;
				
				
				message.append(systemHealthRepositoryData.getAlertDescription());
				message.append("\n<br>");
			}
			
			SystemAlert alert = new SystemAlert(SystemAlertsManager.SystemAlertsTypes.CONFIGURATION_RESPONSE_TIME, key, config.getAlertPolicyId(), config.getAlertPositiveTemplateId(), 
					2, "SYSTEM_HEALTH", message.toString());
			alert.setPositive(true);
			HashMap<String,Object> extraData = new HashMap<String, Object>();
			extraData.put("ALERT_SUBJECT", "");
			extraData.put("DISK_SPACE_PATH", path);
			extraData.put("DISK_SPACE_RESPONSE_TIME", rtData != null && rtData.getResponseTime() != -1 ? rtData.formatDecimal(rtData.getResponseTimeInMS()): "");
			extraData.put("ALERT_CONTENT", message.toString());
			extraData.put("PATH", path);
			alert.setExtraData(extraData);
			
			SystemAlertsManager.getInstance().addAlert(alert);
		}
	}
	
	
	@Override
	protected SystemHealthRepositoryData updateData(SystemHealthStatus sysHealthStatus, ZalmeRioFileSystem xfs, File f, int groupType, String displayName, 
			String key, HashMap<String, Object> sharedMap, SystemHealthRepositoryMultiData multiData)
	{
		// Besides the null and disabled cases, any group type other than configuration,
		// installation or collection (the cache group, for one) returns null and yields no record.
		if(multiData == null || numOfIterations < 0)
			return null;
		
		SystemHealthThresholdsConfiguration thresholdsConfig = null;
		
		switch(groupType)
		{
		case CONFIG_GROUP_TYPE : thresholdsConfig = config.getThresholdConfig("configDiskConsumption"); break; 
		case INSTALL_GROUP_TYPE : thresholdsConfig = config.getThresholdConfig("installationDiskConsumption"); break; 
		case COLLECTION_GROUP_TYPE : thresholdsConfig = config.getThresholdConfig("dataDiskConsumption"); break; 
		default : return null; 
		}
		
		SystemHealthRepositoryDiskRTData data = new SystemHealthRepositoryDiskRTData(key);
		data.setName(displayName);
		data.setPath(f.getAbsolutePath());
		
		// sharedMap holds this round's records by absolute path. An exact match is reused;
		// otherwise any stored path that is a string prefix of this one is used, and among several
		// the last in HashMap iteration order wins. Example: /data/logs reuses a stored /data
		// record.
		SystemHealthRepositoryDiskRTData cacheData = (SystemHealthRepositoryDiskRTData)sharedMap.get(data.getPath());
		
		if(cacheData == null)
		{
			Iterator iterator = sharedMap.keySet().iterator();
			while(iterator.hasNext())
			{
				String path = (String)iterator.next();
				if(data.getPath().startsWith(path))
					cacheData = (SystemHealthRepositoryDiskRTData)sharedMap.get(path);
			}
		}
		
		if(cacheData != null)
		{
			// A reused record takes no new timing and leaves the ring buffer untouched, but it is
			// rated again against this group's own thresholds.
			long responseTime = cacheData.getAverageResponseTimeInMS();
			data.updateFromRTData(cacheData);
			
			long time = cacheData.getTimePeriod();
			if(time>= 0)
			{
				StringBuffer buffer = new StringBuffer();
		 		int severity = thresholdsConfig == null || responseTime == -1 ? -1 : SystemHealthHelper.getSeverityByThresholds(thresholdsConfig, responseTime, -1.0, buffer);

				boolean isFailed = isSeverityAlert(severity);
				// Status 2 marks a failing severity, 1 any other result, including severity -1
				// when no thresholds or no average exist.
				data.setStatus(isFailed ? 2 : 1);
				data.setSeverity(severity);
				data.setSeverityDescription(buffer.toString());
			}
		}
		else
		{
			DiskPerformanceData currData = getDiskPerformanceData(data.getPath());
			
			if(f.exists())
			{
				long start = System.nanoTime();
	
				// time repeated metadata calls to measure the file system response
				for (int i = 0; i < numOfIterations; i++)
				{
					f.exists();
					f.isDirectory();
					f.lastModified();
					f.length();
						
				}
	
				long diff = System.nanoTime() - start;
				double doubleDiff = diff / 1E06;
				
				// Advances the ring position with wrap-around; with 3 slots the position goes -1,
				// 0, 1, 2, 0.
				int pos = currData.pos + 1;
				if(pos >= currData.times.length)
					pos = 0;
					
				currData.responseTimes[pos] = diff;
				currData.times[pos] = System.currentTimeMillis();
				currData.pos = pos;
				
				long startTime = -1;
				long endTime = -1;
				long sum = 0;
				int count = 0;
				
				// Walks backwards from the newest sample. A zero time stamp marks a slot never
				// written and ends the walk, and the walk also stops once the span from the newest
				// stamp reaches the window. Example: window 100 and stamps 1000, 960, 920, 880
				// give spans 0, 40, 80, 120, so three samples are averaged; startTime is already
				// 880 at the break, so the period of 120 is clamped to 100 below.
				for (int i = 0; i < currData.times.length; i++)
				{
					
					int index = currData.pos - i;
					if(index < 0)
						index = currData.times.length + index;
					
					if(currData.times[index] == 0)
						break;
					
					if(endTime == -1)
						endTime = currData.times[index];
					startTime = currData.times[index];
					
					long df = endTime - startTime;
					if(df >= usageAverageSamplingTime)
						break;
						
					sum+=currData.responseTimes[index];
					count++;
				}
				
				data.setResponseTime(diff);
				// count is 0 only when the window is 0 or negative, because the newest sample's
				// span of 0 then breaks at once, and the average becomes -1.
				data.setAverageResponseTime(count == 0 ?-1 : sum/count);
				
				if(count > 0)
				{
					long period = endTime-startTime;
					if(period > usageAverageSamplingTime)
						period = usageAverageSamplingTime;
					data.setTimePeriod(period);
					
					if(period >= 0)
					{
						long responseTime = data.getAverageResponseTimeInMS();
						StringBuffer buffer = new StringBuffer();
				 		int severity = thresholdsConfig == null || responseTime == -1 ? -1 : SystemHealthHelper.getSeverityByThresholds(thresholdsConfig, responseTime, -1.0, buffer);
				
						boolean isFailed = isSeverityAlert(severity);
						data.setStatus(isFailed ? 2 : 1);
						data.setSeverity(severity);
						data.setSeverityDescription(buffer.toString());
					}
				}
			}
			else
			{
				// A missing path is rated as the worst severity, with -1 times, so no response
				// time is reported for it.
				data.setSeverity(SystemHealthStatus.TERRIBLE_SEVERITY);
				data.setStatus(2);
				data.setAverageResponseTime(-1);
				data.setResponseTime(-1);
			}
			// Only freshly measured records are cached, so later directories on this path in the
			// same round reuse the record.
			sharedMap.put(data.getPath(), data);
		}
		
		data.updateLastTime();
		multiData.setData(data);
		
		return data;
	}
	
	
	/**
	 * Ring buffer of one path's samples: times holds the wall-clock stamps, where 0 means an
	 * unused slot, and responseTimes holds the nanosecond durations in the same slots.
	 */
	static class DiskPerformanceData
	{
		String path = "";
		protected int pos = -1;
		protected long[] times = null;
		protected long[] responseTimes = null;
	}

}
