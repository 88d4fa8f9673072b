/*
 * Runs every unit definition of a sub-report in order. Each is run by a child task that is chosen
 * by its type and created reflectively from the class name in tasksMap; unknown types are skipped.
 */
package zalmerio.eye.reports.health.admin;

import java.util.HashMap;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.common.JobStatus;

public class MultiMemberUnitTask extends HealthUnitTask {
	/**
	 * Maps a unit type to the task class that runs it; module and log share one class.
	 */
	protected static HashMap 	tasksMap;
	static{
		tasksMap=new HashMap();
		tasksMap.put("module","zalmerio.eye.reports.health.admin.ModuleMemberUnitTask");
		tasksMap.put("log","zalmerio.eye.reports.health.admin.ModuleMemberUnitTask");
		tasksMap.put("project","zalmerio.logic.reports.health.admin.TransactionUnitTask");
	}
	protected HealthUnitTask 	currentTask;
	@Override
	public void run(JobStatus jobStatus) {
		synchronized (this) {
			currentTask=null;
		}
		HealthSubReport subReport=getHealthSubReport();
		HealthUnitDefinition[] defs=subReport.getUnitsDefArr();
		if(defs!=null){
			for(int i=0;i<defs.length && !isCanceled;i++){
				if(isCanceled) return;
				runHealthTask(jobStatus, defs[i]);
			}
		}
	}

	protected void runHealthTask(JobStatus jobStatus,HealthUnitDefinition def) {
		HealthUnitTask task=createTaskByType(def.getType());
		if(task==null) return;
		// currentTask is set under the lock so that stop can forward to the running child;
		// cancellation is checked between units.
		synchronized (this) {
			currentTask=task;
		}
		task.setGenerator(getGenerator());
		task.setSubReportRuntime(getSubReportRuntime());
		task.setUnitDefId(def.getId());
		task.run(jobStatus);
	}
	
	protected HealthUnitTask createTaskByType(String type) {
		String className=(String)tasksMap.get(type);
		if(className!=null && className.length()>0){
			return (HealthUnitTask)ClassResourceManager.createObject(className);
		}
		return null;
	}
	@Override
	public void stop() {
		super.stop();
		synchronized (this) {
			if(currentTask!=null){
				currentTask.stop();
				currentTask=null;
			}
		}
	}
}
