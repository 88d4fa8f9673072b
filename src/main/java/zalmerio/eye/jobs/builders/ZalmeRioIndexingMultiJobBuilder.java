/*
 * Builds a queue group job that holds one indexing child job for each selected log.
 * createZalmeRioQueueJob requires indexingType and takes log ids from logIdsCol or, when that is
 * null, from all logs known to SearchEngineManager. For non-manual indexing, it keeps only logs
 * that the default index adapter allows, that are not in progress and that pass the useIfIndex
 * rule. Each kept log gets a ZalmeRioIndexingJobBuilder child sharing this builder's user, CPU
 * limit and indexing type, plus the group job's id. Children that fail to build are logged and
 * left out, and null is returned when none are made.
 */
package zalmerio.eye.jobs.builders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.IndexInformation;
import zalmerio.eye.data.index.adapters.IndexInformationQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;

public class ZalmeRioIndexingMultiJobBuilder extends ZalmeRioMultiJobBuilder {

    protected String indexingType = null;
    /**
     * When true, only logs that are already indexed get a job. When false, every allowed log that
     * is not in progress does.
     */
    protected boolean useIfIndex = false;
    protected Collection logIdsCol = null;

    public ZalmeRioIndexingMultiJobBuilder() {
        setPriority(2); // low priority
        setMissFirePolicy(1);
    }

    @Override
    public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
        ArrayList list = new ArrayList();

        // indexing type is required
        if (indexingType == null || indexingType.length() == 0) {
            throw new IllegalArgumentException("No indexing type was supplied");
        }

        // if indexing type is manual, lets lift up the priority
        if (indexingType.equals("manual")) {
            // Manual indexing raises the group to user priority and also skips every per-log check
            // below.
            setPriority(JobExecutionPolicy.USER_PRIORITY);
        }

        ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("indexing_" + this.indexingType + "Group", "indexing", indexingType + " Indexing Group");
        details.setShortJobName(indexingType + " Group");
        ZalmeRioQueueGroupJob multiJob = new ZalmeRioQueueGroupJob(details);
        details.setGroupJobId(getGroupId());
        // Children take this group job's id as their group id.
        String groupId = multiJob.getJobId();

        // if should run for all logs, let's get log ids
        if (logIdsCol == null) {
            HashMap logsMap = SearchEngineManager.getInstance().getLogs();
            // The map's values become the id collection and stay in the field, so a later call on
            // the same builder reuses them.
            logIdsCol = logsMap.values();
        }

        IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();

        // query object for determining the indexing status
        IndexInformationQuery query = new IndexInformationQuery();
        query.disableAll();
        query.setIncludeStatus(true);
        query.setForceSearchEngineValidation(false);

        Iterator it = logIdsCol.iterator();
        while (it.hasNext()) {
            String logId = (String) it.next();

            // if not manual indexing
            if (!indexingType.equals("manual")) {
                // check whether indexing is allowed for this log
                if (!indexer.isIndexedAllowed(new IndexedObject(logId))) {
                    // skip this log
                    continue;
                }

                // now let's check whether we need to index
                IndexInformation info = DefaultIndexingHelper.getIndexInformation(logId, false, query);
                // is indexing just in progress
                boolean indexInProgress = info.isInProgress();
                // index unless use if index is set and the log is not indexed
                boolean indexIfNeeded = useIfIndex == false || (useIfIndex && info.isIndexed());

                // skip if indexing in progress or not needed
                if (indexInProgress || !indexIfNeeded) {
                    continue;
                }
            }

            // A failure for one log is logged, and the loop continues with the next log.
            try {
                ZalmeRioIndexingJobBuilder builder = new ZalmeRioIndexingJobBuilder();
                builder.setLogId(logId);
                builder.setGroupId(groupId);
                builder.setIndexingType(indexingType);
                builder.setUser(getUser());
                builder.setCpuLimit(getCpuLimit());
                ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
                if (job != null) {
                    list.add(job);
                }
            } catch (Exception e) {
                log.error("Failed to add indexing job for log " + logId, e);
            }
        }

        // Returns null rather than an empty group when no log produced a job.
        if (list.size() == 0) {
            // no indexing needed
            return null;
        }
        multiJob.setJobsList(list);

        updateJobDefaults(multiJob);

        return multiJob;
    }

    public String getIndexingType() {
        return indexingType;
    }

    public void setIndexingType(String indexingType) {
        this.indexingType = indexingType;
    }

    public boolean isUseIfIndex() {
        return useIfIndex;
    }

    public void setUseIfIndex(boolean useIfIndex) {
        this.useIfIndex = useIfIndex;
    }

    public Collection getLogIdsCol() {
        return logIdsCol;
    }

    public void setLogIdsCol(Collection logIdsCol) {
        this.logIdsCol = logIdsCol;
    }
}
