/*
 * Samples JVM heap figures on each monitor tick into ring buffers kept in the shared repository
 * data. From those samples it derives usage averages, per-window statistics and a load figure
 * based on how sample timestamps drift. start() sizes the buffers from the longest configured
 * window divided by monitorDelay, and it must run before monitor(), which returns early until the
 * buffers exist. Each monitor() call writes the next slot and then calls verifyMemory.
 * verifyMemory walks the samples from newest to oldest, grades severity, publishes results to the
 * shared processing status, clears or disables caches when memory is short, and queues memory
 * alerts.
 */
package zalmerio.eye.system.monitor;

import java.util.HashMap;

import zalmerio.config.Configuration;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.apps.manager.AppsManagerCacheBuilder;
import zalmerio.eye.cache.CacheManager;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.SystemHealthProcessingStatus;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.SystemHealthThresholdsConfiguration;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;

public class ZalmeRioSystemHealthMemoryMonitor extends ZalmeRioSystemHealthMonitor {

	/**
	 * Same object as the inherited data field, cast to the memory type, so the ring buffers and
	 * results it holds are visible through the repository.
	 */
	protected SystemHealthRepositoryMemoryData memoryData = null;

	protected long freeMemoryLimit = -1;
	/**
	 * Window in milliseconds over which verifyMemory keeps the largest free-memory sample; set in
	 * start(), and zero or less turns that check off.
	 */
	protected long freeSamplingTime = -1;
	protected double usageAverageMemoryLimit = -1;
	protected long usageAverageSamplingTime = -1;
	protected String usageAverageSamplingTimeProp = null;
	/**
	 * Minimum interval between thread-creation probes in verifyMemory; zero or less disables
	 * probing.
	 */
	protected long createdThreadSamplingTime = -1;
	/**
	 * -1 until the first verifyMemory call stamps it, so the first probe waits a full interval.
	 */
	protected long createdThreadLastUpdateTime = -1;
	/**
	 * Window lengths in minutes for the per-window statistics, parsed in start(); an entry that
	 * fails to parse stays 0.
	 */
	protected int[] minutes = new int[0];
	/**
	 * Age thresholds in milliseconds, each a count of monitor periods; for example "1,3,6" with
	 * monitorDelay 10000 gives 10000, 30000 and 60000.
	 */
	protected long[] statusTimes = new long[0];

	/**
	 * Used only when no cpuLoadThresholdsConfig exists: the index of the highest threshold the
	 * load exceeds becomes the CPU load severity, so a load of 5 gives 2.
	 */
	protected double[] loadThresholds = { 0.1, 1, 2, 10, 50 };
	
	protected boolean enableCpuAverage = true ;
	
	protected  SystemHealthThresholdsConfiguration thresholdsConfig = null ; 
	protected  SystemHealthThresholdsConfiguration cpuLoadThresholdsConfig = null ;
	
	/**
	 * Grows by one on each failed memory check and is passed to clearCache.
	 */
	protected int memoryErrorCount = 0;

	@Override
	public void init() {

		// The parent sets monitorDelay and key and fetches or creates data, which the cast below
		// relies on.
		super.init();

		if (config == null)
			return;

		memoryData = (SystemHealthRepositoryMemoryData) data;

		Runtime runtime = Runtime.getRuntime();
		// monitor() treats -1 here as "not initialised" and skips work.
		memoryData.maxMemory = runtime.maxMemory();

		freeMemoryLimit = config.getPropertyAsLong("freeMemoryLimit", -1);
		usageAverageMemoryLimit = config.getPropertyAsDouble("usageAvarageMemoryLimit", 99);
		createdThreadSamplingTime = config.getPropertyAsTime("createdThreadSamplingTime", "5m");
		
		thresholdsConfig = config.getThresholdConfig("memoryConsumption");
		cpuLoadThresholdsConfig = config.getThresholdConfig("cpuLoadConsumption");
		
		enableCpuAverage = config.getPropertyAsBoolean("createdThreadSamplingTime", enableCpuAverage) ;

	}
	
	@Override
	protected SystemHealthRepositoryData createData() {
		// Status 1 is the healthy value; verifyMemory sets 2 on failure and 1 otherwise.
		SystemHealthRepositoryMemoryData result = new SystemHealthRepositoryMemoryData(getKey());
		result.setStatus(1);
		return result;
	}

	@Override
	public void start() {

		// Floor of two slots; each window below raises it to n + 1, where n is the number of
		// periods the window spans, so the oldest sample still reaches the window's full length.
		int samplingNumber = 2;

		// get temp sampling records : we must keep the records since update time
		freeSamplingTime = config.getPropertyAsTime("freeSamplingTime", "5m");

		if (freeSamplingTime > 0 && monitorDelay > 0) {
			// Example: freeSamplingTime 300000 and monitorDelay 10000 give n = 30, so 31 slots.
			int n = (int) (freeSamplingTime / monitorDelay);
			if (n > samplingNumber)
				samplingNumber = n + 1;
		}

		usageAverageSamplingTime = config.getPropertyAsTime("usageAverageSamplingTime", "5m");
		// The raw text is kept alongside the parsed millisecond value so both can be stored in
		// memoryData.
		usageAverageSamplingTimeProp = config.getProperty("usageAverageSamplingTime", "5m");

		if (usageAverageSamplingTime > 0 && monitorDelay > 0) {
			int n = (int) (usageAverageSamplingTime / monitorDelay);
			if (n > samplingNumber)
				samplingNumber = n + 1;
		}

		String overTimeDetailsStr = config.getProperty("overTimeMinutesDetails", "1,5,15,30");

		if (overTimeDetailsStr != null && overTimeDetailsStr.length() > 0) {

			String[] strSplit = overTimeDetailsStr.split(",");
			minutes = new int[strSplit.length];
			for (int i = 0; i < strSplit.length; i++) {
				try {
					minutes[i] = Integer.parseInt(strSplit[i]);
					if (minutes[i] > 0) {
						// Example: a 30-minute entry with monitorDelay 10000 spans 180 periods and
						// needs 181 slots.
						int n = (int) ((minutes[i] * 60 * 1000L) / monitorDelay);
						if (n > samplingNumber)
							samplingNumber = n + 1;
					}
				} catch (Exception err) {
				}
			}
		}

		String statusStr = Configuration.getInstance().getPropertiesManager().getProperty("system.health.threadsLoadAverage","1,3,6,15,30");//load time: time to verify if cpu load is good
		// A per-monitor setting overrides the global default read above.
		statusStr = config.getProperty("overTimeStatusSampling", statusStr);

		if (statusStr != null && statusStr.length() > 0) {

			String[] strSplit = statusStr.split(",");
			statusTimes = new long[strSplit.length];
			for (int i = 0; i < strSplit.length; i++) {
				try {
					// Entries are period counts converted to milliseconds; an entry that fails to
					// parse stays 0.
					statusTimes[i] = Integer.parseInt(strSplit[i]) * monitorDelay;
				} catch (Exception err) {
				}
			}
		}

		String threadsLoadAverageThresholds = Configuration.getInstance().getPropertiesManager().getProperty("system.health.threadsLoadAverage","0.1,1,2,10,50");//cpu load level
		
		// A configured threshold object takes precedence, so the list is parsed only when none
		// exists.
		if(cpuLoadThresholdsConfig==null && threadsLoadAverageThresholds != null && threadsLoadAverageThresholds.length() > 0) {

			String[] strSplit = threadsLoadAverageThresholds.split(",");
			loadThresholds = new double[strSplit.length];
			for (int i = 0; i < strSplit.length; i++) {
				try {
					loadThresholds[i] = Double.parseDouble(strSplit[i]);
				} catch (Exception err) {
				}
			}
		}
		
		// The buffers are reallocated each time start() runs, which drops any history; times left
		// at 0 mark empty slots, and verifyMemory stops at the first one.
		memoryData.totals = new long[samplingNumber];
		memoryData.frees = new long[samplingNumber];
		memoryData.times = new long[samplingNumber];
		memoryData.pos = 0;

		memoryData.averageTimeToCheck = usageAverageSamplingTime;
		memoryData.averageSamplingTimeProp = usageAverageSamplingTimeProp;
		memoryData.samplingStep = monitorDelay;
	}

	@Override
	public void monitor() {

		if (memoryData.maxMemory == -1 || memoryData.totals == null)
			return;

		// Advances the ring pointer and wraps at the end; the first sample lands in slot 1 because
		// pos starts at 0.
		int pos = memoryData.pos + 1;

		if (pos >= memoryData.totals.length)
			pos = 0;

		Runtime runtime = Runtime.getRuntime();
		long total = runtime.totalMemory();
		long free = runtime.freeMemory();
		long max = runtime.maxMemory();

		memoryData.totals[pos] = total;
		memoryData.frees[pos] = free;
		memoryData.times[pos] = System.currentTimeMillis();

		memoryData.maxMemory = max;
		memoryData.currentTotal = total;
		// pos is updated only after all three arrays are written, so verifyMemory reads a complete
		// newest sample at pos.
		memoryData.pos = pos;

		verifyMemory();

		memoryData.updateLastTime();
	}

	protected void verifyMemory() {

		double[][] dataPerMinutes = new double[minutes.length][6];// double[minutes,avg,max,min,cpuLoad]
		double[][] minutesData = new double[minutes.length][6];// double[sum,count,max,min,windowMillis,load]

		long now = System.currentTimeMillis();
		for (int i = 0; i < minutes.length; i++) {
			// Converts each window to milliseconds in column 4, which the sample loop compares
			// against sample times.
			minutesData[i][4] = minutes[i] * 60 * 1000L;
		}

		boolean checkFree = freeSamplingTime > 0;
		boolean checkUsagePercent = usageAverageSamplingTime > 0;

		long maxFree = -1;
		double currentUsagePercentSum = 0;
		double usagePercentSum = 0;
		double usagePercentCount = 0;
		double usageCpuLoad = 0;
		long startTime = -1;
		long endTime = -1;
		long usagePercentStartTime = -1;

		double[] memoryAvg = new double[statusTimes.length];
		double[] cputLoadAvg = new double[statusTimes.length];
		for (int i = 0; i < statusTimes.length; i++) {
			memoryAvg[i] = -1;
			cputLoadAvg[i] = -1;
		}

		long timeCalculationForLoad = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("system.health.threadsLoadAverage", 50L);

		// Walks from newest to oldest; with 5 slots and pos 1 the order is 1, 0, 4, 3, 2.
		for (int i = 0; i < memoryData.totals.length; i++) {

			int index = memoryData.pos - i;
			if (index < 0)
				index = memoryData.totals.length + index;

			// Slots fill in order, so an empty slot means every older slot is empty too.
			if (memoryData.times[index] == 0)
				break;

			// endTime is the newest sample's time, and diff is each sample's age relative to it.
			if (endTime == -1)
				endTime = memoryData.times[index];

			startTime = memoryData.times[index];
			long diff = endTime - startTime;

			if (checkFree && diff <= freeSamplingTime) {
				if (memoryData.frees[index] > maxFree)
					maxFree = memoryData.frees[index];
			}

			// Usage against the maximum heap; currentPercent below measures against the currently
			// committed total instead.
			double percent = (memoryData.totals[index] - memoryData.frees[index]) * 100.0 / memoryData.maxMemory;

			if (checkUsagePercent && diff < usageAverageSamplingTime) {

				double currentPercent = (memoryData.totals[index] - memoryData.frees[index]) * 100.0 / memoryData.totals[index];
				usagePercentSum += percent;
				currentUsagePercentSum += currentPercent;
				usagePercentCount++;
				usagePercentStartTime = startTime;

				// Load is the drift of diff beyond whole periods, averaged per sample and scaled;
				// for example monitorDelay 10000, diff 20600 and 3 samples give 600 / 3 = 200,
				// then 200 / 50 = 4. It is overwritten each time, so the oldest sample inside the
				// window decides it.
				int count = (int) (diff / monitorDelay);
				double avgDiff = (diff - monitorDelay * count) / usagePercentCount;
				double load = (avgDiff / timeCalculationForLoad);

				usageCpuLoad = load;

			}

			for (int j = 0; j < statusTimes.length; j++) {
				// The first sample whose age reaches statusTimes[j] freezes that entry at the
				// running average; entries stay -1 while history is shorter than the threshold.
				if (memoryAvg[j] == -1 && diff >= statusTimes[j]) {

					memoryAvg[j] = (usagePercentCount > 0) ? usagePercentSum / usagePercentCount : -1;

					if (cputLoadAvg[j] == -1) {
						// A statusTimes entry below monitorDelay makes count 0. The division then
						// yields NaN or Infinity rather than throwing, because the division is in
						// double.
						int count = (int) (statusTimes[j] / monitorDelay);
						// Example: statusTimes[j] 30000 and monitorDelay 10000 give count 3, so
						// diff 30900 gives 900 / 3 = 300, then 300 / 50 = 6.
						double avgDiff = (diff - statusTimes[j]) / (double) count;
						double load = (avgDiff / timeCalculationForLoad);

						cputLoadAvg[j] = load;
					}
				}
			}

			for (int j = 0; j < minutes.length; j++) {
				// A sample counts toward window j when it was taken within that many milliseconds
				// before now.
				if (startTime >= (now - minutesData[j][4])) {

					minutesData[j][0] += percent;
					minutesData[j][1]++;

					if (percent > minutesData[j][2])
						minutesData[j][2] = percent;

					// 0 doubles as "no minimum yet", so a true 0% reading is replaced by the next
					// value.
					if (minutesData[j][3] == 0 || percent < minutesData[j][3])
						minutesData[j][3] = percent;

					// This uses the window of the same minutes entry. The division is in
					// double, so a zero count yields NaN or Infinity rather than throwing.
					int count = (int) (minutesData[j][4] / monitorDelay);
					double avgDiff = (diff - minutesData[j][4]) / count;
					double load = (avgDiff / timeCalculationForLoad);

					minutesData[j][5] = load;
				}
			}
		}

		// Starts the probe clock on the first call so the probe waits one full interval.
		if (createdThreadLastUpdateTime == -1)
			createdThreadLastUpdateTime = now;

		boolean outOfMemory = false;
		String outOfMemoryMessage = null;
		if (createdThreadSamplingTime > 0 && (now - createdThreadLastUpdateTime) > createdThreadSamplingTime) {

			createdThreadLastUpdateTime = now;

			// probe for memory exhaustion by starting an empty thread
			try {
				Thread t = new Thread(new Runnable() {
					public void run() {
					}
				});

				t.start();
			} catch (java.lang.OutOfMemoryError err) {
				// Only an OutOfMemoryError from creating the thread marks memory as exhausted; any
				// other Throwable is ignored.
				outOfMemory = true;
				outOfMemoryMessage = err.getMessage();
				CacheManager.getInstance().forceCleanCache();
			} catch (Throwable err) {
			}
		}

		// Both averages cover only samples inside usageAverageSamplingTime and are -1 when there
		// are none.
		double avaerageUsage = (usagePercentCount > 0) ? usagePercentSum / usagePercentCount : -1;
		double currentAvaerageUsage = (usagePercentCount > 0) ? currentUsagePercentSum / usagePercentCount : -1;

		// Span of the whole buffered history, from oldest to newest sample.
		long diff = endTime - startTime;

		for (int i = 0; i < dataPerMinutes.length; i++) {

			double[] ds = dataPerMinutes[i];
			double[] currData = minutesData[i];
			// A window row is published only when the history covers the full window; otherwise it
			// stays all zeros.
			if (currData[1] > 0 && diff >= currData[4]) {
				// double[minutes,avg,max,min,cpuLoad]
				ds[0] = minutes[i];
				ds[1] = currData[0] / currData[1];
				ds[2] = currData[2];
				ds[3] = currData[3];
				ds[4] = currData[5];
			}
		}
		// Results are stored only once the history is longer than the averaging window, so earlier
		// ticks leave the previous values in place.
		if (diff > usageAverageSamplingTime) {
			memoryData.setAverage(avaerageUsage);
			memoryData.setCurrentAverage(currentAvaerageUsage);
			memoryData.setLastMinutesResults(dataPerMinutes);
		}
		
		StringBuffer buffer = new StringBuffer() ;
		// Grades the average usage against max heap; buffer collects the description, and the
		// result is -1 when there is no config or no sample.
		int severity = (this.thresholdsConfig!= null && usagePercentCount!=0)?SystemHealthHelper.getSeverityByThresholds(thresholdsConfig, (usagePercentSum/usagePercentCount),-1,buffer):-1 ;

		int cpuLoadSeverity = -1;
		
		if(enableCpuAverage) {
			if(this.cpuLoadThresholdsConfig!=null) {
				StringBuffer buffer1 = new StringBuffer() ;
				cpuLoadSeverity = SystemHealthHelper.getSeverityByThresholds(cpuLoadThresholdsConfig, usageCpuLoad,-1,buffer1);
			}
			else if (loadThresholds != null && loadThresholds.length > 0) {
				cpuLoadSeverity = 0;

				// Scans from the highest threshold down, so the first one exceeded gives the
				// largest matching index; a load at or below all thresholds stays 0.
				for (int i = loadThresholds.length - 1; i >= 0; i--) {
					if (usageCpuLoad > loadThresholds[i]){ 
						cpuLoadSeverity = i;
						break;
					}
				}
			}
		}
		
		// Failure needs enough history and an average at or above severityAlert, and then the
		// newest sample, measured against committed total memory, must also grade as an alert.
		boolean isFailed = diff > usageAverageSamplingTime && isSeverityAlert(severity) ;

		if (isFailed){
			double currentPercent = (memoryData.totals[memoryData.pos] - memoryData.frees[memoryData.pos]) * 100.0 / memoryData.totals[memoryData.pos];
			int currSeverity = (this.thresholdsConfig!= null && usagePercentCount!=0)?SystemHealthHelper.getSeverityByThresholds(thresholdsConfig, currentPercent,-1,null):-1 ;
			isFailed = isSeverityAlert(currSeverity);
		}
		
		// Status 2 marks a failed check and 1 a healthy one.
		data.setStatus((isFailed) ? 2 : 1);
		data.setSeverity(severity);
		this.memoryData.setSeverityDescription(buffer.toString());
		
		
		long usagePercentDiff = endTime - usagePercentStartTime;

		// The shared processing status is written on every tick, whether or not alerting is
		// enabled.
		SystemHealthProcessingStatus processStatus = ZalmeRioSystemHealth.getInstance().getSystemHealthProcessingStatus();
		processStatus.setMemoryAvg(memoryAvg);
		processStatus.setCpuLoadAvg(cputLoadAvg);
		processStatus.setMemoryStatus(severity);
		processStatus.setCpuLoadStatus(cpuLoadSeverity);

		if (isFailed || outOfMemory) {

			AppsManagerCacheBuilder cacheBuilder = AppsManager.getInstance().getCacheBuilder();
			if (cacheBuilder != null) {

				// Exhausted memory disables the cache builder, while a threshold failure only
				// clears it with the growing error count.
				if (outOfMemory)
					cacheBuilder.disableCache();
				else {
					memoryErrorCount++;
					cacheBuilder.clearCache(memoryErrorCount);
				}
			}

			log.error("Force clean cache during " + ((outOfMemory)?"out of memory":"memory") + " issue ");
			CacheManager.getInstance().forceCleanCache();
		}

		// ****************************************************************
		// alert

		if (!config.isDoAlert())
			return;

		// The alert manager decides per type, machine key and policy whether this alert goes out.
		if (isFailed) {

			if (SystemAlertsManager.getInstance().shouldSendAlert(SystemAlertsManager.SystemAlertsTypes.MEMORY, getMachineKey(),config.getAlertPolicyId())) {

				buffer = new StringBuffer();
				StringBuffer message = new StringBuffer();
				message.append("Memory alert monitor:\n<br>");
				message.append(data.getAlertDescription());

				SystemAlert alert = new SystemAlert(SystemAlertsManager.SystemAlertsTypes.MEMORY, getMachineKey(), config.getAlertPolicyId(),config.getAlertTemplateId(),
				2, "SYSTEM_HEALTH", message.toString());
				HashMap<String, Object> extraData = new HashMap<String, Object>();

				extraData.put("ALERT_SUBJECT", "(" + data.formatDecimal(avaerageUsage) + "%)");
				extraData.put("MEMORY_AVERAGE", "" + data.formatDecimal(avaerageUsage) + "%");
				extraData.put("MEMORY_USAGE", data.formatVolume(memoryData.totals[memoryData.pos] - memoryData.frees[memoryData.pos]));
				extraData.put("MEMORY_FREE", data.formatVolume(memoryData.frees[memoryData.pos]));
				extraData.put("MEMORY_ALLOCATED", data.formatVolume(memoryData.totals[memoryData.pos]));
				extraData.put("MEMORY_ALLOCATED_PERCENTAGE", "" + data.formatPercentage(memoryData.totals[memoryData.pos], memoryData.maxMemory) + "%");
				extraData.put("MEMORY_MAX", data.formatVolume(memoryData.maxMemory));
				alert.setExtraData(extraData);
				SystemAlertsManager.getInstance().addAlert(alert);
			}
		} 
		else if(isSeverityPositiveAlert(severity) && SystemAlertsManager.getInstance().shouldSendPositiveAlert(SystemAlertsManager.SystemAlertsTypes.MEMORY, getMachineKey())) {

			// A positive alert fires when severity is at or below severityPositiveAlert, which
			// includes -1 when no thresholds or samples were available.
			StringBuffer message = new StringBuffer() ;
			message.append("Memory positive alert monitor:\n<br>");
			message.append(data.getAlertDescription());
			
			SystemAlert alert = new SystemAlert(SystemAlertsManager.SystemAlertsTypes.MEMORY, getMachineKey(),config.getAlertPolicyId(),config.getAlertPositiveTemplateId(),
					2, "SYSTEM_HEALTH",message.toString());
			
			alert.setPositive(true);
			
			HashMap<String, Object> extraData = new HashMap<String, Object>() ;
			
			extraData.put("ALERT_SUBJECT", "("+data.formatDecimal(avaerageUsage)+"%)") ;
			extraData.put("MEMORY_AVERAGE", ""+data.formatDecimal(avaerageUsage)+"%") ;
			extraData.put("MEMORY_USAGE", data.formatVolume(memoryData.totals[memoryData.pos] - memoryData.frees[memoryData.pos])) ;
			extraData.put("MEMORY_FREE", data.formatVolume(memoryData.frees[memoryData.pos])) ;
			extraData.put("MEMORY_ALLOCATED", data.formatVolume(memoryData.totals[memoryData.pos])) ;
			extraData.put("MEMORY_ALLOCATED_PERCENTAGE", ""+data.formatPercentage(memoryData.totals[memoryData.pos],memoryData.maxMemory)+"%") ;
			extraData.put("MEMORY_MAX", data.formatVolume(memoryData.maxMemory)) ;
			alert.setExtraData(extraData) ;
			SystemAlertsManager.getInstance().addAlert(alert) ;
		}

		// The out-of-memory alert is sent only when no threshold alert was raised on this tick,
		// and it carries a fixed subject.
		if ((!isFailed) && outOfMemory && SystemAlertsManager.getInstance().shouldSendAlert(SystemAlertsManager.SystemAlertsTypes.MEMORY, getMachineKey(),config.getAlertPolicyId())) {

			buffer = new StringBuffer();
			StringBuffer message = new StringBuffer();
			message.append("Out of Memory alert monitor:\n<br>");
			message.append(data.getAlertDescription());

			SystemAlert alert = new SystemAlert(SystemAlertsManager.SystemAlertsTypes.MEMORY, getMachineKey(), config.getAlertPolicyId(),config.getAlertTemplateId(),
			2, "SYSTEM_HEALTH", message.toString());
			HashMap<String, Object> extraData = new HashMap<String, Object>();

			extraData.put("ALERT_SUBJECT", " (Out of Memory)");
			extraData.put("MEMORY_AVERAGE", "" + data.formatDecimal(avaerageUsage) + "%");
			extraData.put("MEMORY_USAGE", data.formatVolume(memoryData.totals[memoryData.pos] - memoryData.frees[memoryData.pos]));
			extraData.put("MEMORY_FREE", data.formatVolume(memoryData.frees[memoryData.pos]));
			extraData.put("MEMORY_ALLOCATED", data.formatVolume(memoryData.totals[memoryData.pos]));
			extraData.put("MEMORY_ALLOCATED_PERCENTAGE", "" + data.formatPercentage(memoryData.totals[memoryData.pos], memoryData.maxMemory) + "%");
			extraData.put("MEMORY_MAX", data.formatVolume(memoryData.maxMemory));
			alert.setExtraData(extraData);
			SystemAlertsManager.getInstance().addAlert(alert);
		}
	}
}
