/*
 * Saves the monitor given by setMonitor into the model supplied by MonitorBEExecuter, after
 * checking the child-monitor limit, then audits the change. A group monitor is checked with its
 * own id and child count. A non-group monitor with no id is checked against its parent, taken from
 * parentId or from the model. setMonitor also sets type, so a model can be built from the type
 * when no monitorId is given.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.executers;

import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditWriter;
import zalmerio.middleware.bl.manager.administration.Monitors.MonitorsHandler;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.MonitorDetailed;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.MonitorGroupDetailed;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.MonitorModel;

public class MonitorSaveBEExecuter extends MonitorBEExecuter {

    private MonitorsHandler handler = new MonitorsHandler();
    private MonitorDetailed monitor;

    public MonitorDetailed getMonitor() {
        return monitor;
    }

    /**
     * The monitor must be non-null here, since its type is read at once.
     */
    public void setMonitor(MonitorDetailed monitor) {
        this.monitor = monitor;
        setType(monitor.getType());
    }

    @Override
    public Object executeProcess(MonitorModel model) throws Exception {
        this.handler.setDuplicate(model.isDuplicate());

        model.setMonitorDetailed(monitor);
        if (monitor instanceof MonitorGroupDetailed) {
            MonitorGroupDetailed groupDetailed = (MonitorGroupDetailed) monitor;
            // The count is the number of child ids, or 0 when the array is null; three ids pass 3.
            new MonitorsHandler().verifiyMaxChildsMonitors(getUserContext(), monitor.getId(),
                    groupDetailed.getMonitorIds() == null ? 0 : groupDetailed.getMonitorIds().length);
        } else if (monitor != null && StringUtil.isEmpty(monitor.getId()) ) {
            String parentId = getParentId();
            if (StringUtil.isEmpty(parentId)) {
                parentId = model.getParentId();
            }
            new MonitorsHandler().verifiyMaxChildsMonitors(getUserContext(), parentId, -1);
        }

        Object obj = handler.saveMonitor(getUserContext(), model);
        // The audit entry is written only if saveMonitor returns without throwing.
        AuditWriter.audit(getUserContext(), "Update monitor: " + monitor.getId(), AuditActionType.CHANGE);

        return obj;
    }
}
