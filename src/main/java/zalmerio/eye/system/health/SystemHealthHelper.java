/*
 * Static helpers for the system-health module: they check comma-separated configuration conditions
 * against the running JVM, operating system and configuration, and walk nested repository data by
 * a key path. They also reach the jobs and hosts handlers on the ZalmeRioSystemHealth singleton,
 * decide whether a host may run, and map a measured value onto an index in an ordered threshold
 * list. Every lookup goes through ZalmeRioSystemHealth.getInstance(), so results reflect whatever
 * repository and handlers are registered at call time.
 */
package zalmerio.eye.system.health;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.media.Account;
import zalmerio.eye.system.health.handlers.SystemHealthHostsHandler;
import zalmerio.eye.system.health.handlers.SystemHealthJobsHandler;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryHostInfo;
import zalmerio.eye.util.DateUtil;
import zalmerio.tools.ZalmerioSystemInfo;

public class SystemHealthHelper {
	
	/**
	 * Conditions are ANDed, so every comma-separated entry must pass, and a null or empty string
	 * passes. For example "java=1.6,os=windows" is true only on Windows with at least Java 1.6.
	 */
	public static boolean checkConfigurationConditions(String conditions)
	{
		if (conditions==null || conditions.length() == 0){
			return true;
		}
		String[] conditionsArr = conditions.split(",");
		for (int i=0;i<conditionsArr.length;i++){
			String condition = conditionsArr[i];
			if (!checkCondition(condition)){
				return false;
			}
		}
		
		return true;
	}
	
	public static boolean checkCondition(String condition)
	{
		if (condition == null){
			return true;
		}
		condition = condition.trim();
		if (condition.length() == 0){
			return true;
		}
		boolean result = false;
		// An entry with no '=' or starting with '=' (index 0) skips every branch and returns
		// result, which is still false. So does an unknown key, so any such entry fails the whole
		// list.
		int index = condition.indexOf("=");
		if (index > 0){
			String key = condition.substring(0,index);
			String value = condition.length() > index + 1 ? condition.substring(index + 1) : "";
			
			if (key.equalsIgnoreCase("java")){	
				if (value.equalsIgnoreCase("1.6")){
					return ZalmerioSystemInfo.isAtLeastJava1_6();
				} else if (value.equalsIgnoreCase("1.7")){
					return ZalmerioSystemInfo.isAtLeastJava1_7();
				}
				// Java versions other than 1.6 and 1.7 are not checked and pass.
				return true;
				
			} else if (key.equalsIgnoreCase("os")){
				
				if (value.equalsIgnoreCase("windows")){
					return ZalmerioSystemInfo.isWindows();
				}  else if (value.equalsIgnoreCase("unix")){
					return !ZalmerioSystemInfo.isWindows();
				}
				// Any other os value is compared, ignoring case, with the os.name system property;
				// a mismatch falls through to false.
				String osName = System.getProperty("os.name");
				if (osName != null && value.equalsIgnoreCase(osName)){
					return true;
				}
				
			} else if (key.equalsIgnoreCase("comp")){
				return SiteManagment.getInstance().getZalmerioManagment().isComponentValid(value);
			} else if (key.equalsIgnoreCase("master")){
				boolean isMaster = value == null || !value.equals("false"); 
				 
				return Configuration.getInstance().isMaster() == isMaster;
			} else if (key.equalsIgnoreCase("agentMode")){
				// Only "agentMode=false" restricts anything: it passes only when agent mode is
				// off. Every other value passes.
				boolean agentMode = (value == null || !value.equals("false")); 
				if (agentMode){
					return true;
				} else {
					return !Configuration.getInstance().isAgentMode();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Non-positive times, such as an unset 0, render as "N/A" instead of being formatted.
	 */
	public static String getDateInStringFormat(long time)
	{
		if (time <= 0){
			return "N/A";
		} else {
			return DateUtil.formatDate(time);
		}
	}
	
	/**
	 * The first key selects a top-level repository entry, and each later key descends one level
	 * into a SystemHealthRepositoryMultiData. It returns null when a step is missing, an
	 * intermediate entry is not multi-data, or the final object is not SystemHealthRepositoryData.
	 * For example {"a","b"} returns the "b" child of entry "a".
	 */
	public static SystemHealthRepositoryData getDataByKeys(String[] keys)
	{
		if (keys==null || keys.length == 0){
			return null;
		}
		
		Object obj = ZalmeRioSystemHealth.getInstance().getRepository().getData(keys[0]);
		int i = 1; 
		while (obj != null && i < keys.length){
			if (!(obj instanceof SystemHealthRepositoryMultiData)){
				obj = null;
				break;
			}
			SystemHealthRepositoryMultiData multi = (SystemHealthRepositoryMultiData) obj; 
			obj = multi.getData(keys[i]);
			i++;
		}
		if (obj != null && obj instanceof SystemHealthRepositoryData){
			return (SystemHealthRepositoryData) obj;
		} else {
			return null;
		}
	}
	
	/**
	 * The cast assumes whatever is registered under "jobs_unit" is a jobs handler; a null lookup
	 * passes through the cast as null.
	 */
	public static SystemHealthJobsHandler getJobsHandler()
	{
		return (SystemHealthJobsHandler) ZalmeRioSystemHealth.getInstance().getHandler("jobs_unit");
	}
	
	/**
	 * Does nothing when no jobs handler is registered.
	 */
	public static void updateJobInfo(ZalmeRioQueueJob job)
	{
		SystemHealthJobsHandler handler = getJobsHandler(); 
		if (handler != null){
			handler.updateJob(job);
		}
	}
	
	
	
	public static SystemHealthHostsHandler getHostsHandler()
	{
		return (SystemHealthHostsHandler) ZalmeRioSystemHealth.getInstance().getHandler("hosts_unit");
	}
	
	
	public static SystemHealthRepositoryHostInfo getHostInfo(Account account, int type,String params)
	{
		if (account != null){
			return getHostInfo(account.getHost(), type, account.getId(), params);
		}
		return null;
	}
	
	/**
	 * Returns null for a null or empty host or a missing hosts handler, so callers treat null as
	 * "no information".
	 */
	public static SystemHealthRepositoryHostInfo getHostInfo(String host, int type, String accountId,String params)
	{
		SystemHealthHostsHandler hostsHandler = getHostsHandler();
		
		if (host != null && host.length()>0 && hostsHandler != null){
			return hostsHandler.getHostInfo(host, type, accountId, params);
		}
		
		return null;
	}
	
	
	/**
	 * Looks up by host alone, with type 0 and null account id and params.
	 */
	public static SystemHealthRepositoryHostInfo getHostInfo(String host)
	{
		return getHostInfo(host, 0, null, null);
	}
	
	
	/**
	 * A host with no info counts as valid; only a known host whose info says it cannot run is
	 * rejected.
	 */
	public static boolean isValidHost(String host) 
	{
		SystemHealthRepositoryHostInfo hostInfo = getHostInfo(host);
				
		if (hostInfo != null && !hostInfo.canBeRun()){
			return false;
		} else {
			return true;
		}
	}
	
	
	/**
	 * Same rule as isValidHost, but it throws instead, with a message that tells a disabled host
	 * apart from one with a connection error.
	 */
	public static void isValidHostWithException(String host) throws Exception
	{
		
		SystemHealthRepositoryHostInfo hostInfo = getHostInfo(host);
		
		if (hostInfo != null && !hostInfo.canBeRun()){
			if (!hostInfo.isEnable()){
				throw new SystemHealthStatusException("Host " + host +" is not valid since it is disable");
			} else {
				throw new SystemHealthStatusException("Host " + host +" is not valid since of error - " + hostInfo.getConnectionError());				
			}
		}
	}
	
	
	/**
	 * The regex matches '/', '\' and ';', so "a/b;c" becomes "a_b_c". Null and empty keys are
	 * returned unchanged.
	 */
	public static String replaceKeySpecialChars(String key)
	{
		if (key!=null && key.length() !=0){
			key = key.replaceAll("[/\\\\;]", "_");
		}
		
		return key;
	}
	
 	/**
 	 * Uses the defaults: ascending comparison, no separate volume value (-1) and no range text.
 	 */
 	public static int getSeverityByThresholds(SystemHealthThresholdsConfiguration thresholdsConfig, double value, double maxValue)
	{
		return getSeverityByThresholds(thresholdsConfig, value, maxValue, true);
	}
	
	public static int getSeverityByThresholds(SystemHealthThresholdsConfiguration thresholdsConfig, double value, double maxValue, StringBuffer buffer)
	{
		return getSeverityByThresholds(thresholdsConfig, value, maxValue, true, -1, true, buffer);
	}
	
	public static int getSeverityByThresholds(SystemHealthThresholdsConfiguration thresholdsConfig, double value, double maxValue,boolean smaller)
	{
		return getSeverityByThresholds(thresholdsConfig, value, maxValue, smaller,-1,true);
	}
	
	
	public static int getSeverityByThresholds(SystemHealthThresholdsConfiguration thresholdsConfig, double value, double maxValue,boolean smaller,double volumeValue,boolean volumeSmaller)
	{
		return getSeverityByThresholds(thresholdsConfig, value, maxValue,smaller,volumeValue,volumeSmaller,null);
	}
	/**
	 * Returns the index of the matching threshold, or -1 when the configuration is null or nothing
	 * matches. Thresholds are scanned in order and the last match wins. With smaller=true a
	 * threshold matches when the compared value is at least its number. For thresholds 50, 80 and
	 * 95, value 85 and maxValue 100, indices 0 and 1 match, severity is 1 and the buffer gets "80
	 * - 95". With smaller=false a threshold matches when the value is at most its number.
	 */
	public static int getSeverityByThresholds(SystemHealthThresholdsConfiguration thresholdsConfig, double value, double maxValue,boolean smaller,double volumeValue,boolean volumeSmaller, StringBuffer buffer)
	{
		int severity = -1;
		if (thresholdsConfig != null){
			SystemHealthThresholdConfiguration[] thresholds = thresholdsConfig.getSystemHealthThresholdsConfiguration();
			double compareValue = value;
			// A non-negative maxValue turns value into a percentage of it, for example 30 of 60
			// gives 50. A negative maxValue keeps the raw value.
			if (maxValue >= 0){
				compareValue = value / maxValue * 100.0;
			}
			if (thresholds!=null){
				String low = null;
				String high = null;
				for (int i=0;i<thresholds.length;i++){
					SystemHealthThresholdConfiguration threshold = thresholds[i];
					
					
					Object val = threshold.getValue();
					
					// A percentage threshold is reduced to its number, so "80%" compares as 80
					// against compareValue.
					if (val instanceof SystemHealthPercentage){
						val = new Double(((SystemHealthPercentage)val).getPercentage());
					}
					if (val instanceof Number){
						Number numberValue = (Number) val;
						if (smaller){
							if (compareValue >= numberValue.doubleValue()){
								severity = i;
								low = threshold.getValueStr();
								// In ascending mode the matched threshold is the lower bound and
								// the next one is the upper bound; the last threshold has no upper
								// bound.
								if (i<thresholds.length - 1){
									high = thresholds[i+1].getValueStr();
								} else {
									high = null;
								}
								
							}
						} else {
							
							if (compareValue <= numberValue.doubleValue()){
								severity = i;
								high = threshold.getValueStr();
								if (i>0){
									low = thresholds[i-1].getValueStr();
								} else {
									low = null;
								}
							}
						}
						
					} else if (val instanceof SystemHealthVolume){
						SystemHealthVolume volume = (SystemHealthVolume) val;
						
						double d = volume.getVolume();
						double cv = compareValue;
						boolean currSmaller = smaller;
						// Absolute volumes are not compared with the percentage. They use the raw
						// value when volumeValue is the -1 sentinel; otherwise they use
						// volumeValue in the volumeSmaller direction.
						if (!volume.isPercentage()){
							
							if (volumeValue == -1){
								cv = value;
							} else {
								cv = volumeValue;
								currSmaller = volumeSmaller;
							}	
						}
						if (currSmaller){
							if (cv >= d){
								severity = i;
								low = threshold.getValueStr();
								if (i<thresholds.length -1){
									high = thresholds[i+1].getValueStr();
								} else {
									high = null;
								}
							}
						} else {
							if (cv <= d){
								severity = i;
								high = threshold.getValueStr();
								if (i>0){
									low = thresholds[i-1].getValueStr();
								} else {
									low = null;
								}
							}
						}
					}
				}
				
				// Describes the range of the last match as "low - high", as "> low" when there is
				// no upper bound, or as "< high" when there is no lower bound. Nothing is appended
				// when nothing matched.
				if (buffer != null){
					if (low != null && high !=null){
						buffer.append(low).append(" - ").append(high);
					} else if (low != null){
						buffer.append("> ").append(low);
					} else if (high != null){
						buffer.append("< ").append(high);
					}
				}
			}
		}
		
		return severity;
	}
}
