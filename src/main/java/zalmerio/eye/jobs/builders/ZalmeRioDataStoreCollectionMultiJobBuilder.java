/*
 * Builds one queue group job that holds a data store collection child job for each log that passes
 * its checks. createZalmeRioQueueJob requires collectionType to be set. It takes log ids from
 * logIdsCol or, when that is null, from StoreCollectionManager. A log is skipped if collection is
 * not allowed for it or if its execution wrapper is running. Each remaining log gets a child built
 * by ZalmeRioDataStoreCollectionJobBuilder, carrying the log's persistency filters and the group
 * job's id. Children that fail to build are logged and left out, and the method returns null when
 * no child is made.
 */
package zalmerio.eye.jobs.builders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.store.collection.StoreCollectionManager;
import zalmerio.eye.data.store.collection.core.StoreCollectionAdapterExecutionWrapper;
import zalmerio.eye.data.store.log.LbmPersistencyInfo;
import zalmerio.eye.data.store.log.LogDataStoreHelper;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;

public class ZalmeRioDataStoreCollectionMultiJobBuilder extends ZalmeRioMultiJobBuilder {
    public final static int ACTION_NA = 0;
    public final static int ACTION_COLLECTION = 1;
    public final static int ACTION_MAINTENANCE = 2;

    protected String collectionType = null;
    protected Collection logIdsCol = null;
    protected int action = 1;

    /**
     * Starts at low priority. The default log id set is non-null and holds one entry, so the
     * all-logs store lookup further down runs only after setLogIdsCol(null).
     */
    public ZalmeRioDataStoreCollectionMultiJobBuilder() {
        setPriority(2); // low priority
        setMissFirePolicy(1);

        logIdsCol = new HashSet();
        logIdsCol.add("");
    }

    @Override
    public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
        ArrayList list = new ArrayList();

        // collection type is required
        if (collectionType == null || collectionType.length() == 0) {
            throw new IllegalArgumentException("No collection type was supplied");
        }

        // if collection type is manual, lets lift up the priority
        if (collectionType.equals("manual")) {
            // The raised priority stays on this builder, so it also applies to any later call on
            // the same instance.
            setPriority(JobExecutionPolicy.USER_PRIORITY);
        }

        StoreCollectionManager storeCollectionMgr = StoreCollectionManager.getInstance();

        ZalmeRioQueueJobDetails details =
                new ZalmeRioQueueJobDetails("dataStoreCollection_" + this.collectionType + "Group",
                        "dataStoreCollection", collectionType + " Data Store Collection Group");
        ZalmeRioQueueGroupJob multiJob = new ZalmeRioQueueGroupJob(details);
        details.setGroupJobId(getGroupId());
        // Each child is given this group job's id as its group id, while getGroupId() above is
        // this builder's own group id recorded on the group job.
        String groupId = multiJob.getJobId();

        // if should run for all logs, let's get log ids from all logs having store
        if (logIdsCol == null) {
            // The fetched collection is kept in the field, so a later call on the same builder
            // reuses it rather than fetching again.
            logIdsCol = storeCollectionMgr.getDataStoreLogsForExecution();
        }

        LogsManager logsManager = LogsManager.getInstance();
        Iterator it = logIdsCol.iterator();
        while (it.hasNext()) {
            String lbmId = (String) it.next();

            // now validate whether the log can allows persisting data to store
            LogInfo logInfo = logsManager.getLogInfo(lbmId);
            // Logs refused here get no child job, and neither their filters nor their running
            // state are read.
            if (!LogDataStoreHelper.isCollectionAllowed(logInfo)) {
                // skip this log
                continue;
            }

            // data filter info of the log, passed on to the job
            String dataFilterQuery = null;
            DateFilter dataDateFilter = null;
            // Both filters stay null when the log info or its persistency info is missing, and the
            // child is then built with null filters.
            if (logInfo != null) {
                LbmPersistencyInfo lbmPersistencyInfo = logInfo.getLbmPersistencyInfo();
                if (lbmPersistencyInfo != null) {
                    dataFilterQuery = lbmPersistencyInfo.getDataFilterQuery();
                    dataDateFilter = lbmPersistencyInfo.getDataDateFilter();
                }
            }

            StoreCollectionAdapterExecutionWrapper executionWrapper = storeCollectionMgr.getExecutionWrapper(lbmId);
            // A log whose collection is already running is skipped, so a second collection for it
            // is not queued. A log with no wrapper yet counts as not running.
            if (executionWrapper != null && executionWrapper.isRunning()) {
                // collection already running for this log, do not add job
                continue;
            }


            // A failure for one log is logged and does not stop the loop over the remaining logs.
            try {
                ZalmeRioDataStoreCollectionJobBuilder builder = new ZalmeRioDataStoreCollectionJobBuilder();
                builder.setLbmId(lbmId);
                builder.setDataFilterQuery(dataFilterQuery);
                builder.setDataDateFilter(dataDateFilter);
                builder.setGroupId(groupId);
                builder.setUser(getUser());
                ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
                if (job != null) {
                    list.add(job);
                }
            } catch (Exception e) {
                log.error("Failed to add indexing job for log " + lbmId, e);
            }
        }

        // Returns null rather than an empty group when every log was skipped or failed.
        if (list.size() == 0) {
            // no collection needed
            return null;
        }
        multiJob.setJobsList(list);

        updateJobDefaults(multiJob);

        return multiJob;
    }

    public String getCollectionType() {
        return collectionType;
    }

    public void setCollectionType(String collectionType) {
        this.collectionType = collectionType;
    }

    public Collection getLogIdsCol() {
        return logIdsCol;
    }

    public void setLogIdsCol(Collection logIdsCol) {
        this.logIdsCol = logIdsCol;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }
}
