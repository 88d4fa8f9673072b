package zalmerio.eye.reports.health.ui;

/**
 * Query for DashboardAlertsManager.getHealthViewResult: the object (id, name,
 * type) whose results are read, the time range and the computation execution.
 */
public class DashboardAlertsManagerQuery 
{
	protected String objectId;
	protected String objectName;
	protected String objectType;
	protected long startTime;
	protected long endTime;
	protected String computationExecutionId;
	protected String computationSubExecutionId;

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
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

	public String getComputationSubExecutionId() {
		return computationSubExecutionId;
	}

	public void setComputationSubExecutionId(String computationSubExecutionId) {
		this.computationSubExecutionId = computationSubExecutionId;
	}
}
