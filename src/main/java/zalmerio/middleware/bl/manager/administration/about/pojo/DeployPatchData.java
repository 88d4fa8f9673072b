/*
 * Carries the inputs of a patch deployment: the names of the cluster and remote target nodes, the
 * patch file name, a stop flag and a remote publishing thread count. The accessors store and
 * return the arrays as given, with no checks.
 */
package zalmerio.middleware.bl.manager.administration.about.pojo;

public class DeployPatchData {
	
	private String[] clusterNodes;
	private String[] remoteNodes;
	private String fileName;
	private boolean isStop;
	/**
	 * Defaults to 0 when never set, and no bound is enforced here.
	 */
	private int numberOfRemotePublishingThreads;

	

	public String[] getClusterNodes() {
		return clusterNodes;
	}

	public void setClusterNodes(String[] clusterNodes) {
		this.clusterNodes = clusterNodes;
	}

	public String[] getRemoteNodes() {
		return remoteNodes;
	}

	public void setRemoteNodes(String[] remoteNodes) {
		this.remoteNodes = remoteNodes;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public boolean isStop() {
		return isStop;
	}

	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}

	public int getNumberOfRemotePublishingThreads() {
		return numberOfRemotePublishingThreads;
	}

	public void setNumberOfRemotePublishingThreads(int numberOfRemotePublishingThreads) {
		this.numberOfRemotePublishingThreads = numberOfRemotePublishingThreads;
	}
	
	
	
	
	
	

}
