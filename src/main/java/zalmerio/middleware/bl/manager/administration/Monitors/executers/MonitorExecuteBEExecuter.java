/*
 * Runs the monitors chosen through setMonitorId by handing the current user context and that
 * selection to MonitorsHandler.executeMonitor, and returns the handler's result unchanged.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.executers;

import zalmerio.middleware.bl.commons.ModelMultiSelection;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.MonitorsHandler;

public class MonitorExecuteBEExecuter extends BEExecuter {

    private ModelMultiSelection monitorId;
    private MonitorsHandler handler = new MonitorsHandler();

    @Override
    protected Object executeProcess() throws Exception {
        return this.handler.executeMonitor(getUserContext(), monitorId);
    }

    public ModelMultiSelection getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(ModelMultiSelection monitorIds) {
        this.monitorId = monitorIds;
    }

}
