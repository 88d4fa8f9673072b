/*
 * Checks whether the parent monitor set by setParentMonitorId can take another child, using
 * verifiyMaxChildsMonitors with -1, the same call MonitorSaveBEExecuter makes for a non-group
 * monitor with no id. It returns true when the check returns normally; any exception from the
 * check propagates to the caller.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.executers;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.MonitorsHandler;

public class MonitorVerifyChildsExceededBEExecuter extends BEExecuter {

    private String parentMonitorId;

    @Override
    protected Object executeProcess() throws Exception {
        new MonitorsHandler().verifiyMaxChildsMonitors(this.getUserContext(), this.parentMonitorId, -1);
        return new Boolean(true);
    }

    public String getParentMonitorId() {
        return parentMonitorId;
    }

    public void setParentMonitorId(String parentMonitorId) {
        this.parentMonitorId = parentMonitorId;
    }

}
