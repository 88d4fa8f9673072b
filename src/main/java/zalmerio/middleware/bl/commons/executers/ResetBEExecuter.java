/*
 * Resets an executer by dropping its cache entry and its in-memory model; it returns null and
 * produces no audit record.
 */
package zalmerio.middleware.bl.commons.executers;

import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class ResetBEExecuter extends BEExecuter {

	@Override
	protected Object executeProcess() throws Exception {
		removeCache(getCacheKey());
		this.model = null;
		return null;
	}
 
	@Override
	protected boolean isValidLoadedModel(Object model) {
		return false;//will execute always (ignore cache load)
	}

	@Override
	public AuditMessage getAuditMessage() {
		return NO_AUDIT;
	}

}
