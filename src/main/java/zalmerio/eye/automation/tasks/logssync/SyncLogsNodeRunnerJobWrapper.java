/*
 * A serializable holder for one SyncLogsNodeRunner, reached through a plain getter and setter; the
 * runner starts as null.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;

public class SyncLogsNodeRunnerJobWrapper implements Serializable{
	private static final long serialVersionUID = -1911400419281225946L;
	protected SyncLogsNodeRunner nodeRunner = null;	
	public SyncLogsNodeRunner getNodeRunner() {
		return nodeRunner;
	}	
	public void setNodeRunner(SyncLogsNodeRunner nodeRunner) {
		this.nodeRunner = nodeRunner;
	}	
}
