package zalmerio.eye.system.health.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zalmerio.eye.system.health.SystemHealthRepositoryData;

/**
 * Health data of the jobs monitor: per job type the time slots and counters, the configuration of
 * each type, the jobs found slow (kept until they are older than the slow jobs period) and those
 * that failed (kept until older than the error jobs period), the completed jobs not yet checked
 * for an alert, and the lists of working and waiting jobs shown in the UI.
 */
public class SystemHealthRepositoryJobsData extends SystemHealthRepositoryData {

	private static final long serialVersionUID = -2815062433930478154L;

	protected HashMap<String, SystemHealthRepositoryJobTypeData> jobsTypesMap = new HashMap<String, SystemHealthRepositoryJobTypeData>();

	protected transient HashMap<String, SystemHealthRepositoryJobTypeConfig> typestoConfig = new HashMap<String, SystemHealthRepositoryJobTypeConfig>();

	// slow jobs by job key
	protected HashMap<String, SystemHealthRepositoryJobInfo> jobsInfoMap = new HashMap<String, SystemHealthRepositoryJobInfo>();

	// failed jobs by job key
	protected HashMap<String, SystemHealthRepositoryJobInfo> errorJobsInfoMap = new HashMap<String, SystemHealthRepositoryJobInfo>();

	// completed slow jobs waiting for the alerts check, by job key
	protected HashMap<String, SystemHealthRepositoryJobInfo> timeJobsInfoMap = new HashMap<String, SystemHealthRepositoryJobInfo>();

	protected List<SystemHealthRepositoryJobMngData> workingJobsMngMap = new ArrayList<SystemHealthRepositoryJobMngData>();

	protected List<SystemHealthRepositoryJobMngData> waitingJobsMngMap = new ArrayList<SystemHealthRepositoryJobMngData>();

	protected String slowJobsTimePeriodProp = null;

	protected String errorJobsTimePeriodProp = null;

	public SystemHealthRepositoryJobsData() {
	}

	public SystemHealthRepositoryJobsData(String key) {
		super(key);
	}

	// ---- job types ----

	public HashMap<String, SystemHealthRepositoryJobTypeData> getJobsTypesMap() {
		return jobsTypesMap;
	}

	public void setJobsTypesMap(HashMap<String, SystemHealthRepositoryJobTypeData> jobsTypesMap) {
		synchronized (this) {
			this.jobsTypesMap = jobsTypesMap == null ? new HashMap<String, SystemHealthRepositoryJobTypeData>() : jobsTypesMap;
		}
	}

	/**
	 * A copy of the types data, never null.
	 */
	public SystemHealthRepositoryJobTypeData[] getJobsTypesData() {
		synchronized (this) {
			Collection<SystemHealthRepositoryJobTypeData> col = jobsTypesMap.values();
			return col.toArray(new SystemHealthRepositoryJobTypeData[col.size()]);
		}
	}

	/**
	 * The data of a job type (or of a group job's key); null when it is not monitored.
	 */
	public SystemHealthRepositoryJobTypeData getHostTypeData(String type) {
		if (type == null) {
			return null;
		}
		synchronized (this) {
			return jobsTypesMap.get(type);
		}
	}

	public HashMap<String, SystemHealthRepositoryJobTypeConfig> getTypestoConfig() {
		return typestoConfig;
	}

	public void setTypestoConfig(HashMap<String, SystemHealthRepositoryJobTypeConfig> typestoConfig) {
		this.typestoConfig = typestoConfig;
	}

	/**
	 * The configuration of a job type; null when the type is not monitored, or when the map was
	 * lost by serialization.
	 */
	public SystemHealthRepositoryJobTypeConfig getConfigForJobType(String type) {
		if (type == null || typestoConfig == null) {
			return null;
		}
		return typestoConfig.get(type);
	}

	/**
	 * The configuration of a job type by its display name; a type id is accepted too.
	 */
	public SystemHealthRepositoryJobTypeConfig getConfigForJobName(String name) {
		if (name == null || typestoConfig == null) {
			return null;
		}
		SystemHealthRepositoryJobTypeConfig config = typestoConfig.get(name);
		if (config != null) {
			return config;
		}
		for (SystemHealthRepositoryJobTypeConfig typeConfig : typestoConfig.values()) {
			if (name.equals(typeConfig.getName())) {
				return typeConfig;
			}
		}
		return null;
	}

	// ---- slow jobs ----

	public SystemHealthRepositoryJobInfo getJobInfo(String key) {
		synchronized (jobsInfoMap) {
			return jobsInfoMap.get(key);
		}
	}

	public void setJobInfo(String key, SystemHealthRepositoryJobInfo info) {
		synchronized (jobsInfoMap) {
			jobsInfoMap.put(key, info);
		}
	}

	public void removeJobInfo(String key) {
		synchronized (jobsInfoMap) {
			jobsInfoMap.remove(key);
		}
	}

	public SystemHealthRepositoryJobInfo[] getJobsInfos() {
		synchronized (jobsInfoMap) {
			Collection<SystemHealthRepositoryJobInfo> col = jobsInfoMap.values();
			return col.toArray(new SystemHealthRepositoryJobInfo[col.size()]);
		}
	}

	/**
	 * Removes the slow jobs last updated more than period milliseconds ago.
	 */
	public void removeOldJobs(long period) {
		removeOldJobs(jobsInfoMap, period);
	}

	// ---- failed jobs ----

	public SystemHealthRepositoryJobInfo getErrorJobInfo(String key) {
		synchronized (errorJobsInfoMap) {
			return errorJobsInfoMap.get(key);
		}
	}

	public void setErrorJobInfo(String key, SystemHealthRepositoryJobInfo info) {
		synchronized (errorJobsInfoMap) {
			errorJobsInfoMap.put(key, info);
		}
	}

	public void removeErrorJobInfo(String key) {
		synchronized (errorJobsInfoMap) {
			errorJobsInfoMap.remove(key);
		}
	}

	public SystemHealthRepositoryJobInfo[] getErrorJobsInfos() {
		synchronized (errorJobsInfoMap) {
			Collection<SystemHealthRepositoryJobInfo> col = errorJobsInfoMap.values();
			return col.toArray(new SystemHealthRepositoryJobInfo[col.size()]);
		}
	}

	/**
	 * Removes the failed jobs last updated more than period milliseconds ago.
	 */
	public void removeErrorOldJobs(long period) {
		removeOldJobs(errorJobsInfoMap, period);
	}

	protected void removeOldJobs(HashMap<String, SystemHealthRepositoryJobInfo> map, long period) {
		long minTime = System.currentTimeMillis() - period;
		synchronized (map) {
			Iterator<SystemHealthRepositoryJobInfo> it = map.values().iterator();
			while (it.hasNext()) {
				if (it.next().getLastUpdateTime() < minTime) {
					it.remove();
				}
			}
		}
	}

	// ---- completed jobs waiting for the alerts check ----

	public void setJobTimeInfo(String key, SystemHealthRepositoryJobInfo info) {
		synchronized (timeJobsInfoMap) {
			timeJobsInfoMap.put(key, info);
		}
	}

	public void removeTimeJobInfo(String key) {
		synchronized (timeJobsInfoMap) {
			timeJobsInfoMap.remove(key);
		}
	}

	/**
	 * A copy of the completed jobs not yet checked, never null.
	 */
	public SystemHealthRepositoryJobInfo[] getTimeJobsInfos() {
		synchronized (timeJobsInfoMap) {
			Collection<SystemHealthRepositoryJobInfo> col = timeJobsInfoMap.values();
			return col.toArray(new SystemHealthRepositoryJobInfo[col.size()]);
		}
	}

	// ---- working and waiting jobs ----

	public List<SystemHealthRepositoryJobMngData> getWorkingJobsMngMap() {
		return workingJobsMngMap;
	}

	public void setWorkingJobsMngMap(List<SystemHealthRepositoryJobMngData> workingJobsMngMap) {
		this.workingJobsMngMap = workingJobsMngMap;
	}

	public List<SystemHealthRepositoryJobMngData> getWaitingJobsMngMap() {
		return waitingJobsMngMap;
	}

	public void setWaitingJobsMngMap(List<SystemHealthRepositoryJobMngData> waitingJobsMngMap) {
		this.waitingJobsMngMap = waitingJobsMngMap;
	}

	// ---- periods as configured ----

	public String getSlowJobsTimePeriodProp() {
		return slowJobsTimePeriodProp;
	}

	public void setSlowJobsTimePeriodProp(String slowJobsTimePeriodProp) {
		this.slowJobsTimePeriodProp = slowJobsTimePeriodProp;
	}

	public String getErrorJobsTimePeriodProp() {
		return errorJobsTimePeriodProp;
	}

	public void setErrorJobsTimePeriodProp(String errorJobsTimePeriodProp) {
		this.errorJobsTimePeriodProp = errorJobsTimePeriodProp;
	}

	/**
	 * The highest severity of the job types, the slow jobs and the failed jobs; -1 when none has
	 * one.
	 */
	@Override
	public int getSeverity() {
		int result = -1;
		SystemHealthRepositoryData[][] all = new SystemHealthRepositoryData[][] { getJobsTypesData(), getJobsInfos(), getErrorJobsInfos() };
		for (int i = 0; i < all.length; i++) {
			for (int j = 0; j < all[i].length; j++) {
				if (all[i][j].getSeverity() > result) {
					result = all[i][j].getSeverity();
				}
			}
		}
		return result;
	}

	@Override
	public String getSummary() {
		StringBuilder buffer = new StringBuilder();
		List<SystemHealthRepositoryJobMngData> working = workingJobsMngMap;
		List<SystemHealthRepositoryJobMngData> waiting = waitingJobsMngMap;
		buffer.append("Working Jobs: ").append(working == null ? 0 : working.size());
		buffer.append(", Waiting Jobs: ").append(waiting == null ? 0 : waiting.size());
		int slow = getJobsInfos().length;
		if (slow > 0) {
			buffer.append(", Slow Jobs: ").append(slow);
		}
		int failed = getErrorJobsInfos().length;
		if (failed > 0) {
			buffer.append(", Failed Jobs: ").append(failed);
		}
		return buffer.toString();
	}
}
