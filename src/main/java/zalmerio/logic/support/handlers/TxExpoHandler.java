/*
 * Answers a support query with one TxExpoInfo per data session found across all workspaces, giving
 * the session name, its workspace name, its runtime count and the created, start and end times of
 * its first and last runtimes. When the site's transaction-expo check fails it returns without
 * setting any data; otherwise the collected results go to the inherited queryResult.
 */
package zalmerio.logic.support.handlers;

import java.util.ArrayList;
import java.util.Iterator;

import zalmerio.eye.SiteManagment;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.support.SupportHelper;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.ctrl.Workspace;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.basic.TxExpoInfo;
import zalmerio.support.basic.TxExpoResultdData;

public class TxExpoHandler extends SupportQueryHandler {

	@Override
	protected void processSupportQuery(SupportQuery query) {
		boolean transactionExpoValidAndComponentExists=SiteManagment.getInstance().getZalmerioManagment().isTransactionExpoValidAndComponentExists();
		if (!transactionExpoValidAndComponentExists){
			return;
		}
		CtrlMgr mgr=ConfigMgr.getInstance().getCtrlMgr(); 
		// With no control manager, allWorkspaces stays null, the session list stays empty, and the
		// loop below never touches mgr.
		Workspace[] allWorkspaces=mgr==null?null:mgr.getWorkspaces();
		ArrayList projectsSessionsList=new ArrayList();
		if (mgr!=null&&allWorkspaces!=null){
			DataSession[] pgmSessionsForWorkspace=null;
			for (int i = 0; i < allWorkspaces.length; i++) {
				pgmSessionsForWorkspace=
					mgr.getDataSessionsByWorkspace(allWorkspaces[i].getId());
				for (int j = 0; j < pgmSessionsForWorkspace.length; j++) {
					projectsSessionsList.add(pgmSessionsForWorkspace[j]);
				}
			}
		}
		TxExpoResultdData projectsDataResultdData=new TxExpoResultdData();
		for (Iterator iterator = projectsSessionsList.iterator(); iterator.hasNext();) {
			DataSession dataSession = (DataSession) iterator.next();
			
			Workspace workspaceForSession=mgr.getWorkspaceById(dataSession.getParentWorkspaceId());
			// A session whose parent workspace id resolves to no workspace is reported under the
			// name NA.
			String workspaceNameForSession=workspaceForSession==null?"NA":workspaceForSession.getName();
			
			DataSessionRuntime[] allRuntimes=mgr.getDataSessionRuntimeForSessionPgm(dataSession.getId());
			// SupportHelper picks the first and last runtimes from the session's runtime array,
			// and their timestamps fill the info below.
			DataSessionRuntime lastRuntime=SupportHelper.getLastRuntime(allRuntimes);
			DataSessionRuntime firstRuntime=SupportHelper.getFirstRuntime(allRuntimes);
			
			TxExpoInfo txExpoInfo=new TxExpoInfo(
					dataSession.getName(),
					workspaceNameForSession,
					allRuntimes.length,
					false,
					firstRuntime.getCreatedTime(),
					firstRuntime.getStartTime(),
					firstRuntime.getEndTime(),
					lastRuntime.getCreatedTime(),
					lastRuntime.getStartTime(),
					lastRuntime.getEndTime());
			projectsDataResultdData.addProjectInfo(txExpoInfo);
		}
		queryResult.setData(projectsDataResultdData);
	}

	/**
	 * This handler refreshes no support data.
	 */
	@Override
	protected void updateSupportData() {
	}

}
