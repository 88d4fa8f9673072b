/*
 * Deletes the selected monitors through MonitorsHandler.removeMonitor, passing the removeChildren
 * flag along. A DELETE audit entry listing the selected ids is written only when the handler
 * reports success. Both the flag and the selection are fixed at construction.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.executers;

import zalmerio.middleware.bl.commons.ModelMultiSelection;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditWriter;
import zalmerio.middleware.bl.commons.executers.DeleteBEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.MonitorsHandler;

public class MonitorDeleteBEExecuter extends DeleteBEExecuter {

    private boolean removeChildren;
    private ModelMultiSelection monitorId;
    private MonitorsHandler handler;

    public MonitorDeleteBEExecuter(boolean removeChildren, ModelMultiSelection monitorIds) {
        super();
        this.removeChildren =removeChildren;
        this.monitorId = monitorIds;
        this.handler = new MonitorsHandler();
    }

    @Override
    protected Object deleteData() throws Exception {
        // A false result skips the audit and is returned as is.
        boolean result = this.handler.removeMonitor(this.monitorId, this.getUserContext(), this.removeChildren);
        if (result) {
            AuditWriter.audit(getUserContext(), "Delete monitors: " + monitorId.getIds().toString(), AuditActionType.DELETE);
        }
        return result;
    }
}
