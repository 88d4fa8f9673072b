/*
 * Looks up one monitor alert by the id held in taskId. It asks MonitorsHandler first. If that
 * gives null, it searches the MonitorModel cached under "monitorCacheKey", checking failure alerts
 * before positive ones. The first Alert with an equal id is returned. taskId comes in through
 * setTaskId and is passed unchanged to both lookups.
 */
package zalmerio.middleware.bl.manager.administration.alerts.exceuters;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.MonitorsHandler;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.MonitorModel;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.Alert;

public class AlertBEExecuter extends BEExecuter{

    protected String taskId;
    protected MonitorsHandler handler = new MonitorsHandler();

    @Override
    public AuditMessage getAuditMessage() {
        return new AuditMessage("Loaded about page", AuditActionType.VIEW, AuditActionContext.CONFIGURATION);
    }

    @Override
    protected Object executeProcess() throws Exception {
        Object result = handler.getMonitorAlertByAlertId(getUserContext(), taskId);
        // Only a null handler result triggers the cache fallback. If the cache holds anything
        // other than a MonitorModel, the null result is returned as is.
        if(result == null){
            Object cachedData = getCachedData("monitorCacheKey");
            if(cachedData instanceof MonitorModel){
                return getAlertByIdFromModel((MonitorModel)cachedData,taskId);
            }
        }
        return result;
    }

    /**
     * Entries that are not Alert are skipped. An Alert whose id is null throws
     * NullPointerException at getId().equals. If no entry matches in either list, the result is
     * null.
     */
    private Object getAlertByIdFromModel(MonitorModel monitorModel, String taskId) {
        for (Object failureAlert : monitorModel.getFailureAlerts()) {
            if(failureAlert instanceof Alert && ((Alert)failureAlert).getId().equals(taskId)){
                return failureAlert;
            }
        }
        for (Object positiveAlert : monitorModel.getPositiveAlerts()) {
            if(positiveAlert instanceof Alert && ((Alert)positiveAlert).getId().equals(taskId)){
                return positiveAlert;
            }
        }
        return null;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
