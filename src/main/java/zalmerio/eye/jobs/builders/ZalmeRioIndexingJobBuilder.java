/*
 * Builds one indexing queue job for a single log. createZalmeRioQueueJob checks that logId and
 * indexingType are set and that the log exists. It names the job after the log's path to root, or
 * after the log name when there is none. The log id, indexing type, delete flag, CPU limit and an
 * optional store data last id are stored as extra data for ZalmeRioIndexingJobExecuter.
 */
package zalmerio.eye.jobs.builders;

import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioIndexingJobExecuter;

public class ZalmeRioIndexingJobBuilder extends ZalmeRioJobBuilder {

    protected String logId = null;
    protected String indexingType = null;
    protected boolean deleteDocs = false;
    protected long storeDataLastId = -1;

    public ZalmeRioIndexingJobBuilder() {
        setPriority(2); // low priority
    }

    @Override
    public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
        // log id is required
        if (logId == null || logId.length() == 0) {
            // Either required-field check throws before any job is built. The indexing multi
            // builder catches this per log and moves on.
            throw new IllegalArgumentException("No log id was supplied");
        }

        // indexing type is required
        if (indexingType == null || indexingType.length() == 0) {
            throw new IllegalArgumentException("No indexing type was supplied");
        }

        // if indexing type is manual, lets lift up the priority
        if (indexingType.equals("manual")) {
            // Manual indexing is queued at user priority, and the raised priority stays on this
            // builder.
            setPriority(JobExecutionPolicy.USER_PRIORITY);
        }

        // get log info
        LogInfo logInfo = LogsManager.getInstance().getLogInfo(logId);
        if (logInfo == null) {
            // An unknown log id fails here instead of producing a job with no name.
            throw new IllegalArgumentException("Log doesn't exists for id " + logId);
        }
        String name = logInfo.getLbmName();
        String pathToRoot = logInfo.getPathToRoot();
        // A non-empty path to root replaces the log name in the job names.
        if (pathToRoot != null && pathToRoot.length() > 0) {
            name = pathToRoot;
        }

        // The job id joins the log id and the indexing type, so log 7 with type manual gets
        // indexing_7_manual.
        ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("indexing_" + logId + "_" + indexingType, "indexing", indexingType + " Indexing for log " + name + " (" + logId + ")");
        details.setShortJobName(name);
        details.setObjectId(logId);
        details.setObjectType("Log");
        this.updateDetailsWithLog(details, logId);
        details.setExtraData("logId", logId);
        details.setExtraData("indexingType", indexingType);
        // The delete flag is stored as the string true or false, while the CPU limit is stored as
        // a Double.
        details.setExtraData("deleteDocs", String.valueOf(deleteDocs));
        details.setExtraData("cpuLimit", new Double(getCpuLimit()));
        // add data last id to data if it exists
        if (getStoreDataLastId() > 0) {
            details.setExtraData("dataLasId", new Long(getStoreDataLastId()));
        }
        details.setExecuterClass(ZalmeRioIndexingJobExecuter.class.getName());
        details.setGroupJobId(getGroupId());

        ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);

        updateJobDefaults(job);

        return job;
    }

    /**
     * The log id and indexing type accessors synchronize on the builder, while the other accessors
     * do not.
     */
    public synchronized String getIndexingType() {
        return indexingType;
    }

    public synchronized void setIndexingType(String indexingType) {
        this.indexingType = indexingType;
    }

    public synchronized String getLogId() {
        return logId;
    }

    public synchronized void setLogId(String logId) {
        this.logId = logId;
    }

    public boolean isDeleteDocs() {
        return deleteDocs;
    }

    public void setDeleteDocs(boolean deleteDocs) {
        this.deleteDocs = deleteDocs;
    }

    public long getStoreDataLastId() {
        return storeDataLastId;
    }

    public void setStoreDataLastId(long storeDataLastId) {
        this.storeDataLastId = storeDataLastId;
    }
}
