/*
 * Result of a data-sync operation, holding its name, description, task id and scheduler settings
 * on top of the generic result type.
 */
package zalmerio.flux.middleware.rest.resources.administration.sync.pojo;

import zalmerio.middleware.bl.commons.results.GenericResult;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerComponent;

@Deprecated
public class DataSyncResult extends GenericResult {

    protected String name;
    protected String desc;
    protected String taskId;
    /**
     * Starts as an empty scheduler component, so it can be read without a null check until
     * setScheduler replaces it.
     */
    protected SchedulerComponent scheduler = new SchedulerComponent();

    public DataSyncResult() {
        // Every result starts out marked successful, so failure has to be set explicitly.
        success = true;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getTaskId() {
        return taskId;
    }

    public SchedulerComponent getScheduler() {
        return scheduler;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setScheduler(SchedulerComponent scheduler) {
        this.scheduler = scheduler;
    }
}
