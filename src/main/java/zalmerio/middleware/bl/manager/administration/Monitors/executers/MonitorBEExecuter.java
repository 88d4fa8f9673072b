/*
 * Base for monitor executers that work on a MonitorModel. The constructor registers CACHE_KEY as
 * the cache key, and MonitorAlertsByTypeBEExecuter reads a MonitorModel back under that key.
 * executeProcess reuses the model already set or builds one, then calls the subclass's
 * executeProcess(MonitorModel) while synchronized on that model. A model is built from an existing
 * monitor when monitorId is set, optionally as a renamed copy. Otherwise it is built from a type
 * definition, which may take its schedule from a parent verifier.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.executers;

import zalmerio.config.Configuration;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;
import zalmerio.middleware.bl.manager.administration.Monitors.MonitorsHandler;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.MonitorDetailed;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.MonitorModel;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.SchedulerHelper;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerComponent;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerInterval;

public abstract class MonitorBEExecuter extends BEExecuter {

    public static final String CACHE_KEY = "monitorCacheKey";

    /**
     * Suffix appended to the name of a monitor loaded as a duplicate, read per instance from the
     * properties with -duplicated as the default.
     */
    private String duplicatePostfix = Configuration.getInstance().getPropertiesManager().getProperty("duplicate.entity.postfix", "-duplicated");

    /**
     * Set in the constructor; subclasses may reassign it or declare their own handler field that
     * hides it.
     */
    protected MonitorsHandler handler;
    protected String monitorId;
    protected String type;
    protected boolean duplicate;
    protected String parentId;

    public MonitorBEExecuter() {
        setCacheKey(CACHE_KEY);
        handler = new MonitorsHandler();
    }

    @Override
    protected Object executeProcess() throws Exception {
        // A model already set on the executer is reused; only when none is set is one built and
        // stored, so later calls see the same object.
        MonitorModel monitorModel = (MonitorModel)model;
        if (monitorModel == null) {
            monitorModel = buildMonitorModel();
            model = monitorModel;
        }
    	// Locking on the model serialises subclass work across executers that hold the same model
    	// instance.
    	synchronized(monitorModel) {
    		return executeProcess(monitorModel);
    	}
    }

    protected MonitorModel buildMonitorModel() throws Exception {
        MonitorModel result = new MonitorModel();
        // A non-empty monitorId selects the existing-monitor path; null or empty falls back to
        // building from type.
        if (this.monitorId != null && this.monitorId.length() != 0) {
            MonitorDetailed monitorDetailed = this.handler.getMonitorById(getUserContext(), this.monitorId);
            if (monitorDetailed == null) {
                throw new MiddlewareException("could not get monitor for id: " + this.monitorId);
            }

            // A copy loses its id and gets a suffixed name; with the default suffix, a monitor
            // named Disk becomes Disk-duplicated.
            if (duplicate) {
                monitorDetailed.setId(null);
                monitorDetailed.setName(monitorDetailed.getName() + this.duplicatePostfix);
            }

            // The duplicate flag is set on both the handler and the model, so later steps on
            // either can tell a copy from the original.
            this.handler.setDuplicate(duplicate);

            result.setDuplicate(duplicate);
            result.setMonitorDetailed(monitorDetailed);
            // Failure alerts are fetched with false and positive alerts with true, each passed
            // through the inherited convert.
            result.setFailureAlerts(convert(this.handler.getMonitorsAlerts(monitorId, false), new Object()));
            result.setPositiveAlerts(convert(this.handler.getMonitorsAlerts(monitorId, true), new Object()));

        } else {
            if (this.type == null) {
                throw new MiddlewareMissingArgumentException("No monitor type was defined");
            }
            // The type path loads the definition for the type and the current user data; no alerts
            // are loaded here.
            MonitorDetailed monitorDetailed = this.handler.getMonitorByType(this.type, getUserData());
            if (monitorDetailed == null) {
                throw new MiddlewareMissingArgumentException("No monitor definition for type " + this.type);
            }

            // The parent verifier's schedule replaces the definition's only when the parent, its
            // scheduled operation and the built component all exist and the interval is not NEVER;
            // in every other case the definition's own scheduler stays.
            if (this.parentId != null && !this.parentId.isEmpty()) {
                Verifier parent = VerifierManager.getInstance().getVerfierFromId(this.parentId);
                if (parent == null) {
                    // ignore - no parent
                } else {
                    XpoScheduledOperation xpoScheduledOperation = parent.getSchedOp();
                    if (xpoScheduledOperation == null) {
                        // ignore - no scheduled operation
                    } else {
                        SchedulerComponent parentSched = new SchedulerHelper().getSchedulerComponent(xpoScheduledOperation,
                                parent.getId(), SchedulerHelper.getState(xpoScheduledOperation.getState()));
                        if (parentSched != null && !parentSched.getInterval().equals(SchedulerInterval.NEVER)) {
                            // Marks the schedule as taken from the parent.
                            parentSched.setUseParents(true);
                            monitorDetailed.setScheduler(parentSched);
                        }
                    }
                }
            }

            result.setMonitorDetailed(monitorDetailed);
        }
        // parentId is recorded on both paths, even when null; MonitorSaveBEExecuter falls back to
        // it when its own parentId is empty.
        result.setParentId(this.parentId);
        return result;
    }

    /**
     * Subclasses do their work here, receiving a non-null model while its lock is held.
     */
    public abstract Object executeProcess(MonitorModel model) throws Exception ;

    public String getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(String monitorId) {
        this.monitorId = monitorId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the duplicate
     */
    public boolean isDuplicate() {
        return duplicate;
    }

    /**
     * @param duplicate the duplicate to set
     */
    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    /**
     * @return the parentId
     */
    public String getParentId() {
        return parentId;
    }

    /**
     * @param parentId the parentId to set
     */
    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
