/*
 * Decides whether data store maintenance should run on this node, then either runs the maintenance
 * executer on the shared cache thread pool or queues a multi-job through the jobs manager. The
 * property "tasks.maintenance.runLocal" (default false) chooses the path, so by default the work
 * is queued. Failures are logged and never rethrown to the caller.
 */
package zalmerio.eye.automation.tasks.store;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioDataStoreMaintenanceMultiJobBuilder;
import zalmerio.eye.jobs.executers.ZalmeRioDataStoreMaintenanceCompletionFileCleanerExecuter;
import zalmerio.eye.jobs.executers.ZalmeRioDataStoreMaintenanceJobExecuter;

public class DataStoreMaintenanceTask extends XpoTask {

	@Override
	public boolean shouldBeExecuted() {
		// In agent mode the decision is left to the task's own agent-mode flag and the cluster
		// role checks below are skipped.
		if (Configuration.getInstance().isAgentMode()) {
			return isAgentMode();
		} else {
			// Outside agent mode, a master always runs it. A node allowed to be master or
			// processor runs it only when dynamic allocation is off.
			return Configuration.getInstance().isMaster() || 
					( Configuration.getInstance().isAllowedMasterOrProcessor() &&
					  !Configuration.getInstance().isDynamicAllocation());
		}
	}
	
	@Override
	public void execute() {
	
		try {
			if (Configuration.getInstance().getPropertiesManager().
					getPropertyAsBoolean("tasks.maintenance.runLocal", false)) {
			// The submit returns at once, so exceptions thrown on the pool thread never reach the
			// outer catch; the inner try logs them instead.
			Configuration.generalCacheThreadPool.submit(new Runnable() {
				@Override
				public void run() {
					try {
						ZalmeRioDataStoreMaintenanceJobExecuter task = 
								new ZalmeRioDataStoreMaintenanceJobExecuter();
						task.execute();
					} catch (Exception e) {
						log.error("Failed to data store maintenance task", e);
					}
				}
			});
			} else {
				// Make sure the completion file and its path exist before queueing the job
				ZalmeRioDataStoreMaintenanceCompletionFileCleanerExecuter.createFileAndPathIfDoesntExist();
				ZalmeRioDataStoreMaintenanceMultiJobBuilder builder = new ZalmeRioDataStoreMaintenanceMultiJobBuilder();
				// Only the job is queued here; the actual maintenance runs later under the jobs
				// manager.
				ZalmeRioJobsManager.getInstance().addJob(builder.createZalmeRioQueueJob());
			}
		} catch (Exception e) {
			log.error("Failed to data store maintenance task", e);
		}
		
	}
	
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// Uses the runtime class name, so a subclass is recorded under its own class key.
		elem.setAttribute("classKey", getClass().getName());
		return elem;
	}


}
