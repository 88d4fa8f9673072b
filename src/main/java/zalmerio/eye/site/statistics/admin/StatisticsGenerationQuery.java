/*
 * Collects the options for one statistics generation run: which reports and processing phases to
 * run, resource manager use, CPU limits, the user context and an execution id. It has no logic of
 * its own. Every field has a plain getter and setter, and the field defaults below decide what a
 * run does when a caller sets nothing.
 */
package zalmerio.eye.site.statistics.admin;

import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.CPULimitation;

public class StatisticsGenerationQuery {

	/**
	 * Defaults: both report flags, updateStandardDeviation, runAnomalyReport, updateDateFilter and
	 * useResourceManager start true; runComputation, runStatistics, runKnowledge, runAnalytics and
	 * runFromTask start false.
	 */
	protected boolean createHealthReport = true;
	protected boolean createStatisticsReport = true;

	protected boolean runComputation = false;
	protected boolean runStatistics = false;
	protected boolean runKnowledge = false;
	protected boolean runAnalytics = false;
	protected boolean updateStandardDeviation = true;
	protected boolean runAnomalyReport = true;
	protected boolean runFromTask = false;
	protected boolean updateDateFilter = true;
	
	protected boolean useResourceManager = true;
	/**
	 * cpuLimit starts at -1, and cpuLimitation and userContext start at null; they keep these
	 * values unless a setter is called.
	 */
	protected CPULimitation cpuLimitation = null;
	protected double cpuLimit = -1;
	protected UserContext userContext = null;
	
	/**
	 * Null until setComputationExecutionId is called.
	 */
	protected String computationExecutionId;

	/**
	 * Keeps every field default listed above.
	 */
	public StatisticsGenerationQuery() {
		
	}
	
	/**
	 * Sets only five flags: runComputation, runKnowledge, runAnalytics and runFromTask stay false,
	 * and updateDateFilter and useResourceManager stay true. The five booleans are positional,
	 * with runStatistics third between the two report flags and updateStandardDeviation, so
	 * swapping two compiles without error.
	 */
	public StatisticsGenerationQuery(boolean createHealthReport, boolean createStatisticsReport, boolean runStatistics,
			boolean updateStandardDeviation, boolean runAnomalyReport) {
		super();
		this.createHealthReport = createHealthReport;
		this.createStatisticsReport = createStatisticsReport;
		this.runStatistics = runStatistics;
		this.updateStandardDeviation = updateStandardDeviation;
		this.runAnomalyReport = runAnomalyReport;
	}

	public boolean isCreateHealthReport() {
		return createHealthReport;
	}

	public void setCreateHealthReport(boolean createHealthReport) {
		this.createHealthReport = createHealthReport;
	}

	public boolean isCreateStatisticsReport() {
		return createStatisticsReport;
	}

	public void setCreateStatisticsReport(boolean createStatisticsReport) {
		this.createStatisticsReport = createStatisticsReport;
	}

	public boolean isRunAnomalyReport() {
		return runAnomalyReport;
	}

	public void setRunAnomalyReport(boolean runAnomalyReport) {
		this.runAnomalyReport = runAnomalyReport;
	}
	
	public boolean isRunComputation() {
		return runComputation;
	}

	public void setRunComputation(boolean runComputation) {
		this.runComputation = runComputation;
	}

	public boolean isRunKnowledge() {
		return runKnowledge;
	}

	public void setRunKnowledge(boolean runKnowledge) {
		this.runKnowledge = runKnowledge;
	}

	public boolean isRunAnalytics() {
		return runAnalytics;
	}

	public void setRunAnalytics(boolean runAnalytics) {
		this.runAnalytics = runAnalytics;
	}

	public boolean isRunStatistics() {
		return runStatistics;
	}

	public void setRunStatistics(boolean runStatistics) {
		this.runStatistics = runStatistics;
	}

	public boolean isUpdateStandardDeviation() {
		return updateStandardDeviation;
	}

	public void setUpdateStandardDeviation(boolean updateStandardDeviation) {
		this.updateStandardDeviation = updateStandardDeviation;
	}

	public boolean isRunFromTask() {
		return runFromTask;
	}

	public void setRunFromTask(boolean runFromTask) {
		this.runFromTask = runFromTask;
	}

	public boolean isUpdateDateFilter() {
		return updateDateFilter;
	}

	public void setUpdateDateFilter(boolean updateDateFilter) {
		this.updateDateFilter = updateDateFilter;
	}

	public boolean isUseResourceManager() {
		return useResourceManager;
	}

	public void setUseResourceManager(boolean useResourceManager) {
		this.useResourceManager = useResourceManager;
	}

	public CPULimitation getCpuLimitation() {
		return cpuLimitation;
	}

	public void setCpuLimitation(CPULimitation cpuLimitation) {
		this.cpuLimitation = cpuLimitation;
	}

	public double getCpuLimit() {
		return cpuLimit;
	}

	public void setCpuLimit(double cpuLimit) {
		this.cpuLimit = cpuLimit;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public String getComputationExecutionId() {
		return computationExecutionId;
	}

	public void setComputationExecutionId(String computationExecutionId) {
		this.computationExecutionId = computationExecutionId;
	}
}
