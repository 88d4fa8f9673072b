/*
 * Backend executer for the saved-search form data that reports NO_AUDIT as its audit message and
 * returns null from executeProcess.
 */
package zalmerio.middleware.bl.manager.administration.savedsearches.executers;

import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class SaveSearchGetDataFormBEExecuter extends BEExecuter {

	@Override
	public AuditMessage getAuditMessage() {
		return NO_AUDIT;
	}

	@Override
	protected Object executeProcess() throws Exception {
		
		return null;
	}

}
