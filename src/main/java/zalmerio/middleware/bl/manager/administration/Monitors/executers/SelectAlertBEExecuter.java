/*
 * Fetches one existing alert by its id for the calling user's context, through a MonitorsHandler
 * owned by this executer; setAlertId must be called before execution.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.executers;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.MonitorsHandler;

public class SelectAlertBEExecuter extends BEExecuter {

    private String alertId;
    private MonitorsHandler handler = new MonitorsHandler();

    @Override
    protected Object executeProcess() throws Exception {
        return handler.getExistingAlertById(getUserContext(), alertId);
    }

    public String getAlertId() {
        return alertId;
    }

    public void setAlertId(String alertId) {
        this.alertId = alertId;
    }

}
