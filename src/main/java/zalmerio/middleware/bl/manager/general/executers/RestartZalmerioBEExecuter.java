/*
 * Handles a manual restart request and answers with a RestartResp. It refuses in three checks, in
 * order: when running as a WAR, when clustered, and when the current user is known and is not an
 * admin. Otherwise it records a restart flag in the cached data and starts a background thread
 * that runs a manual RestartZalmeRioJob after a pause. Success is reported at once, without
 * waiting for the job.
 */
package zalmerio.middleware.bl.manager.general.executers;

import zalmerio.config.Configuration;
import zalmerio.eye.scheduler.RestartZalmeRioJob;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.general.pojo.RestartResp;

public class RestartZalmerioBEExecuter extends BEExecuter {
    /**
     * This is the cache key that RestartZalmerioStatusBEExecuter checks to tell whether a restart
     * is in progress.
     */
    public static final String IS_IN_RESTART_SEQ_KEY = "restart_started";

    public AuditMessage getAuditMessage() {
        getUserContext();
        return new AuditMessage("ZalmeRio restart", AuditActionType.CHANGE, AuditActionContext.CONFIGURATION);
    }

    @Override
    protected Object executeProcess() throws Exception {
        RestartResp res = new RestartResp();

        if (Configuration.isWar()) {
            res.setSuccess(false);
            res.setMessage("Can't restart Zalmerio - This is a WAR.");
            return res;
        }

        if (Configuration.getInstance().isCluster()) {
            res.setSuccess(false);
            res.setMessage("Can't restart Zalmerio - This is a cluster. Please restart it manually.");
            return res;
        }

        UserContext user = getUserContext();
        // A null user context or a null user passes this check, so the refusal applies only to a
        // known non-admin user.
        if (user != null && user.getUser() != null && !user.getUser().isAdmin()) {
            res.setSuccess(false);
            res.setMessage("Can't restart Zalmerio - Access is Denied.");
            return res;
        }
        try {

            storeCachedData(IS_IN_RESTART_SEQ_KEY, true);

            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }

                    RestartZalmeRioJob restartZalmeRioJob = new RestartZalmeRioJob();
                    restartZalmeRioJob.setManual(true);
                    restartZalmeRioJob.execute();
                }
            }.start();

            res.setSuccess(true);
            res.setMessage("Zalmerio is restarting...");
        } catch (Exception e) {
            res.setSuccess(false);
            res.setMessage("Restarting Zalmerio failed. Please restart it manually.");
        }
        return res;
    }
}
