/*
 * Removes old data-session runtimes by walking every workspace, each workspace's data sessions and
 * each session's runtimes. A session's own hours to keep, when positive, overrides the job's
 * period, and a period of zero or less leaves that runtime alone. The session with id "0" is
 * handed with its period to removeRuntimeDataSession on every pass. Runtimes of other sessions are
 * removed only once they are older than the period.
 */
package zalmerio.logic.data.cleaners;

import java.util.Date;

import zalmerio.logic.ConfigMgr;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.ctrl.Workspace;

public class SessionRuntimeCleaner extends Sweeper {

	public SessionRuntimeCleaner() {
		className = "zalmerio.logic.data.cleaners.SessionRuntimeCleaner";
	}

	@Override
	public long computeTimeLimit() {
		return  super.getPeroidToKeep();
	}

	@Override
	public void discardOldData() {
		try{
			CtrlMgr ctrlMgr = ConfigMgr.getInstance().getCtrlMgr();

			Workspace[] workspaces = ctrlMgr.getWorkspaces();
			for(int i = 0; i < workspaces.length; i++){

				if(workspaces[i].getId().equalsIgnoreCase("0")){
				}

				DataSession[] dataSessions = ctrlMgr.getDataSessionsByWorkspace(workspaces[i].getId());

				for(int j = 0; j < dataSessions.length; j++){
					DataSession ds = dataSessions[j];

					DataSessionRuntime dataSessionRuntimes[] = ctrlMgr.getDataSessionRuntimeForSessionPgm(ds.getId());

					for(int k = 0; k < dataSessionRuntimes.length; k++){
						DataSessionRuntime dsr = dataSessionRuntimes[k];

						if(dsr==null) continue;
						long createDate = dsr.getCreatedTime();

						long ptk;

						//Convert hours to peroid to keep
						if(ds.getHoursToKeep() > 0L)
							ptk = ds.getHoursToKeep()* 60L * 60L * 1000L;
						else
							ptk = computeTimeLimit();

						if(ptk > 0L){
							// Example: hoursToKeep 2 gives 7,200,000 ms, so a runtime created
							// three hours ago, 10,800,000 ms old, is removed.
							if(!ds.getId().equals("0") && ((System.currentTimeMillis() - createDate) > ptk)){
								log.info("removing data session from "+new Date(dsr.getCreatedTime()));
								ctrlMgr.removeRuntimeDataSession(dsr);
							}
							// Session "0" skips the age test here; the two-argument remove is
							// given the period instead.
							if(ds.getId().equals("0")){
								log.info("removing data session from "+new Date(dsr.getCreatedTime()));
								ctrlMgr.removeRuntimeDataSession(dsr, ptk);
							}
						}
					}
				}
			}
		}
		catch(Exception e){
			// One failure stops the whole walk, and the remaining runtimes wait for the next run.
			log.error("Failed to discard old data", e);
		}
	}
}
