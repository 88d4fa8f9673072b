/*
 * Builds the monitors summary for the overview page from every verifier the VerifierManager
 * singleton knows, except the one with id "rootVerifier". Each verifier is paired with its latest
 * VerifierResult to form a MonitorOverview row. The rows are sorted by MonitorOverview's natural
 * order, and only the first three are returned. The response also carries the total number of
 * monitors and how many are in status 1.
 */
package zalmerio.middleware.bl.manager.overview.executers;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.eye.verifiers.VerifierResult;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.overview.pojo.MonitorOverview;
import zalmerio.middleware.bl.manager.overview.pojo.MonitorsOverviewResponse;

public class MonitorsOverviewBEExecuter extends BEExecuter {

	public MonitorsOverviewBEExecuter() {
	}

	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("Overview page monitors status" , AuditActionType.VIEW , AuditActionContext.CONFIGURATION );
	}

	@Override
	protected Object executeProcess() throws Exception {
		List<MonitorOverview> monitors = new ArrayList<MonitorOverview>();
		int alertsNum = 0;
		VerifierManager verifierMngr = VerifierManager.getInstance();
		Verifier[] verifiers = verifierMngr.getAllVerifiers();
		for(Verifier verifier : verifiers)
		{
			// the root verifier is not shown as a monitor
			if(verifier.getId() != null && verifier.getId().equals("rootVerifier"))
				continue;
			// Defaults used when a verifier has no result yet: status 2 and update time -1, which
			// MonitorOverview shows as no colour and an empty time.
			int status = 2;
			long updateTime = -1;
			VerifierResult verifyResult = SiteManagment.getInstance().getVerifierManager().getVerifierResult(verifier.getId());
			if(verifyResult != null)
			{
				// Only status 1 counts as an alert; verifiers without a result never add to the
				// count.
				if(verifyResult.getStatus() == 1)
					alertsNum++;
				status = verifyResult.getStatus();
				updateTime = verifyResult.getUpdateTime();
				
			}
			monitors.add( new MonitorOverview(verifier.getId() , verifier.getName() , updateTime , status));
		}
		MonitorsOverviewResponse retVal = new MonitorsOverviewResponse();
		// A null comparator makes List.sort use MonitorOverview.compareTo, putting status 1 first,
		// then 3, then 0, with newer runs first inside a status.
		monitors.sort(null);
		// With five monitors, three rows are sent but numberOfMonitors below is still 5; subList
		// returns a view backed by the sorted list.
		retVal.setMonitors(monitors.size() > 3 ? monitors.subList(0, 3) : monitors);
		retVal.setNumberOfMonitors(monitors.size());
		retVal.setNumberOfAlerts(alertsNum);
		return retVal;
	}

}
