/*
 * Returns what MonitorsHandler.getAllSNMPVars gives for the current user context, and records no
 * audit entry because getAuditMessage returns NO_AUDIT.
 */
package zalmerio.middleware.bl.manager.administration.alerts.exceuters;

import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.MonitorsHandler;

public class GetSNMPVarsBEExecuter extends BEExecuter{
	
	/**
	 * Created once per executer in the constructor and reused for each call.
	 */
	private MonitorsHandler handler;
	
	public GetSNMPVarsBEExecuter() {
		this.handler = new MonitorsHandler();
	}

	@Override
	public AuditMessage getAuditMessage() {
		return NO_AUDIT;
	}
	
	@Override
	protected Object executeProcess() throws Exception {
		return handler.getAllSNMPVars(getUserContext());
	}

}
