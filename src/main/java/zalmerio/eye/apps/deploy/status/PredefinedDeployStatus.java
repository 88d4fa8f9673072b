/*
 * Holds the status and progress of one named time interval, stored in GadgetDeployStatus's map
 * under the name kept in predefined.
 */
package zalmerio.eye.apps.deploy.status;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class PredefinedDeployStatus {

	protected String predefined = null;
	protected AppDeployStatusType status = AppDeployStatusType.NOT_INIT;
	/**
	 * -1 means no progress has been reported yet.
	 */
	protected double progressPercent = -1;
	
	public PredefinedDeployStatus() {}
	
	public PredefinedDeployStatus(String predefined) {
		this.predefined = predefined;
	}
	
	public String getPredefined() {
		return predefined;
	}

	public void setPredefined(String predefined) {
		this.predefined = predefined;
	}
	
	public AppDeployStatusType getStatus() {
		return status;
	}

	public void setStatus(AppDeployStatusType status) {
		this.status = status;
	}

	public double getProgressPercent() {
		return progressPercent;
	}

	public void setProgressPercent(double progressPercent) {
		this.progressPercent = progressPercent;
	}
	
	
	@JsonIgnore
	public void updateStatus(AppDeployStatusUpdate deployStatusUpdate) {
		// An update lacking a status is ignored, so the percent only changes together with the
		// status; the update's interval is not checked here because GadgetDeployStatus has already
		// chosen the entry.
		if (deployStatusUpdate != null && deployStatusUpdate.getStatus() != null){
			setStatus(deployStatusUpdate.getStatus());
			setProgressPercent(deployStatusUpdate.getPercent());
		}
	}
	
	@JsonIgnore
	public boolean isCompleted() {
		// A null status counts as completed.
		return status == null || status == AppDeployStatusType.COMPLETED;
	}
}
