/*
 * Scheduled job that runs one data sync. updateJobWithDetails must run before execute, because it
 * copies the sync id from the job's data map into a field. execute then passes that id to the same
 * executer used for manual runs, marked as a scheduled run.
 */
package zalmerio.flux.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.scheduler.XpoJob;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.flux.middleware.rest.resources.administration.sync.executer.ExecuteDataSyncExecuter;
import zalmerio.middleware.bl.commons.MultipleIdsInput;
import zalmerio.middleware.bl.commons.core.ExecutionType;

public class DataSyncJob extends XpoJob {

    private static final Logger log = Logger.getLogger(DataSyncJob.class);

    public static final String DATA_SYNC_ID_KEY = "data-sync-id";

    private String dataSyncId;

    @Override
    protected void updateJobWithDetails(XpoJobDetails details) {
        dataSyncId = (String) details.getXpoJobDataMap().get(DATA_SYNC_ID_KEY);
    }

    @Override
    public void execute() {
        // The executer accepts a list of ids, so the single id is wrapped in a one-element
        // MultipleIdsInput.
        List<String> ids = new ArrayList<String>();
        ids.add(dataSyncId);
        MultipleIdsInput dataSyncIds = new MultipleIdsInput();
        dataSyncIds.setIds(ids);
        ExecuteDataSyncExecuter executer = new ExecuteDataSyncExecuter(dataSyncIds, ExecutionType.SCHEDULED);
        // Any failure is only logged and not rethrown, so the scheduler does not see the run as
        // failed.
        try {
            executer.execute();
            log.info("log executed");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

    }

    /**
     * The job reads nothing from its XML configuration, since all it needs comes from the job
     * details.
     */
    @Override
    public void setConfiguration(Element element) {

    }

}
