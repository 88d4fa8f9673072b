/*
 * Tracks the progress of a patch deployment. It keeps two string-to-string status maps, one for
 * cluster nodes and one for remote nodes, plus one flag for sending the deploy to the current node
 * and one for completion.
 */
package zalmerio.middleware.bl.manager.administration.about.pojo;

import java.util.HashMap;
import java.util.Map;

public class DeployPatchStatus {
	
	/**
	 * Starts as an empty map, so the getter returns a non-null map until a setter replaces it,
	 * which may pass null.
	 */
	private Map<String, String> clusterStatuses = new HashMap<String, String>();
	
	private Map<String, String> remoteStatuses = new HashMap<String, String>();
	
	/**
	 * Both flags default to false until set.
	 */
	private boolean sendDeployToCurrent;
	
	private boolean isFinished;

	public Map<String, String> getClusterStatuses() {
		return clusterStatuses;
	}

	public void setClusterStatuses(Map<String, String> clusterStatuses) {
		this.clusterStatuses = clusterStatuses;
	}

	public Map<String, String> getRemoteStatuses() {
		return remoteStatuses;
	}

	public void setRemoteStatuses(Map<String, String> remoteStatuses) {
		this.remoteStatuses = remoteStatuses;
	}

	public boolean isSendDeployToCurrent() {
		return sendDeployToCurrent;
	}

	public void setSendDeployToCurrent(boolean sendDeployToCurrent) {
		this.sendDeployToCurrent = sendDeployToCurrent;
	}

	public boolean isFinished() {
		return isFinished;
	}

	public void setFinished(boolean isFinished) {
		this.isFinished = isFinished;
	}



	


}
