/*
 * Bundles the parameters of one health view model query: the current and previous view selection,
 * a hierarchy type, a current node and one node per level, per-log and per-host result maps, a
 * context filter, the user context, a time window, a computation execution id and a
 * metrics-problems flag. Every member is a plain getter or setter with no validation, so callers
 * must fill in whatever the consumer of the query reads.
 */
package zalmerio.eye.reports.health.ui;

import java.util.HashMap;

import zalmerio.eye.site.UserContext;

/**
 * A helper class mainly used to bundle up query parameters.
 *
 */
public class HealthViewModelQuery 
{
	
	protected String viewBy;
	protected String previousViewBy;
	protected String viewHierarchyType;
	/**
	 * The current node plus one slot each for module, application, server, log and subject; any of
	 * them may be left null, as nothing here requires them.
	 */
	protected HealthViewNode currentNode;
	protected HealthViewNode moduleNode;
	protected HealthViewNode applicationNode;
	protected HealthViewNode serverNode;
	protected HealthViewNode logNode;
	protected HealthViewNode subjectNode;
	/**
	 * Raw HashMaps, so the types of their keys and values are not enforced here; both stay null
	 * until set.
	 */
	protected HashMap logsToResults;
	protected HashMap hostsToResults;
	protected HealthViewContextFilter contextFilter;
	protected UserContext userContext;
	/**
	 * Nothing here checks that startTime is not after endTime.
	 */
	protected long startTime;
	protected long endTime;
	protected String computationExecutionId;
	/**
	 * Defaults to false until a caller sets it.
	 */
	protected boolean addMetricsProblems = false;
	
	public String getViewBy() {
		return viewBy;
	}

	public void setViewBy(String viewBy) {
		this.viewBy = viewBy;
	}

	public String getPreviousViewBy() {
		return previousViewBy;
	}

	public void setPreviousViewBy(String previousViewBy) {
		this.previousViewBy = previousViewBy;
	}

	public String getViewHierarchyType() {
		return viewHierarchyType;
	}

	public void setViewHierarchyType(String viewHierarchyType) {
		this.viewHierarchyType = viewHierarchyType;
	}

	public HealthViewNode getCurrentNode() {
		return currentNode;
	}

	public void setCurrentNode(HealthViewNode currentNode) {
		this.currentNode = currentNode;
	}

	public HealthViewNode getModuleNode() {
		return moduleNode;
	}

	public void setModuleNode(HealthViewNode moduleNode) {
		this.moduleNode = moduleNode;
	}

	public HealthViewNode getApplicationNode() {
		return applicationNode;
	}

	public void setApplicationNode(HealthViewNode applicationNode) {
		this.applicationNode = applicationNode;
	}

	public HealthViewNode getServerNode() {
		return serverNode;
	}

	public void setServerNode(HealthViewNode serverNode) {
		this.serverNode = serverNode;
	}

	public HealthViewNode getLogNode() {
		return logNode;
	}

	public void setLogNode(HealthViewNode logNode) {
		this.logNode = logNode;
	}

	public HealthViewNode getSubjectNode() {
		return subjectNode;
	}

	public void setSubjectNode(HealthViewNode subjectNode) {
		this.subjectNode = subjectNode;
	}

	public HashMap getLogsToResults() {
		return logsToResults;
	}

	public void setLogsToResults(HashMap logsToResults) {
		this.logsToResults = logsToResults;
	}

	public HashMap getHostsToResults() {
		return hostsToResults;
	}

	public void setHostsToResults(HashMap hostsToResults) {
		this.hostsToResults = hostsToResults;
	}

	public HealthViewContextFilter getContextFilter() {
		return contextFilter;
	}

	public void setContextFilter(HealthViewContextFilter contextFilter) {
		this.contextFilter = contextFilter;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getComputationExecutionId() {
		return computationExecutionId;
	}

	public void setComputationExecutionId(String computationExecutionId) {
		this.computationExecutionId = computationExecutionId;
	}

	public boolean isAddMetricsProblems() {
		return addMetricsProblems;
	}

	public void setAddMetricsProblems(boolean addMetricsProblems) {
		this.addMetricsProblems = addMetricsProblems;
	}

}
