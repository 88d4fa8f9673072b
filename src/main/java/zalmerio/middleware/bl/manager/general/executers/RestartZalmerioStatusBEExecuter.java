/*
 * Answers a restart status poll without writing an audit entry. Success is true only when no
 * restart flag is cached, so false means a restart is still under way.
 */
package zalmerio.middleware.bl.manager.general.executers;

import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.general.pojo.RestartResp;

/**
 * Reports whether the restart flag set by RestartZalmerioBEExecuter is still present in the cached
 * data.
 */
public class RestartZalmerioStatusBEExecuter extends BEExecuter {

    @Override
    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }

    @Override
    protected Object executeProcess() throws Exception {

        RestartResp res = new RestartResp();

        // Any non-null cached value counts, whatever its type; the restart executer stores Boolean
        // true under this key.
        if(getCachedData(RestartZalmerioBEExecuter.IS_IN_RESTART_SEQ_KEY)!=null) {
            res.setMessage("Zalmerio is still restarting");
            res.setSuccess(false);
        } else {
            res.setMessage("No restart is in progress");
            res.setSuccess(true);
        }
        return res;
    }

}
