/*
 * Returns the detailed form of the monitor model that the MonitorBEExecuter base passes in, and
 * answers false to every loaded-model check.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.executers;

import zalmerio.middleware.bl.manager.administration.Monitors.pojo.MonitorModel;

public class SelectMonitorBEExecuter extends MonitorBEExecuter {
    @Override
    public Object executeProcess(MonitorModel model) throws Exception {
        return model.getMonitorDetailed();
    }

    @Override
    protected boolean isValidLoadedModel(Object model) {
        return false;
    }

}
