/*
 * Builds one group job that archives every log under a collection policy. createZalmeRioQueueJob
 * checks that the policy exists and has archiving enabled, and creates the group job first so its
 * id can be passed down. It then runs ZalmeRioDataStoreArchivingJobBuilder once for each log id
 * returned by ZalmerioCollectionAdminHelper to build the child jobs. Null is returned, not an
 * exception, when the policy is missing, has no storage policy, has archiving off, or yields no
 * child jobs, so callers must handle null.
 */
package zalmerio.eye.jobs.builders;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.logcollection.admin.helpers.ZalmerioCollectionAdminHelper;
import zalmerio.eye.util.StringUtil;

public class ZalmeRioDataStoreArchivingMultiJobBuilder extends ZalmeRioMultiJobBuilder{
    
    protected String collectionPolicyId = null;
    
    /**
     * This priority applies to the group job; the children set their own priority of 2 when built.
     */
    public ZalmeRioDataStoreArchivingMultiJobBuilder() {
        this.setPriority(2);
    }

    public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
        
        if (StringUtil.isEmpty(collectionPolicyId)){
            throw new IllegalArgumentException("No collection policy id was supplied");
        }
        LogCollectionPolicy collectionPolicy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy(collectionPolicyId);
        if ((collectionPolicy == null)|| (collectionPolicy.getStoragePolicy() == null)|| (!collectionPolicy.getStoragePolicy().isEnableArchiving())) {
            return null;
        }
        String name = collectionPolicy.getName();
        
        ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("dataStoreArchiving_" + collectionPolicyId, "dataStoreArchiving", "Data Store Archiving " + name +" (" + collectionPolicyId + ")");
        // Built before the children because its job id becomes each child's group id.
        ZalmeRioQueueGroupJob multiJob = new ZalmeRioQueueGroupJob(details);
        details.setShortJobName(name);
        details.setGroupJobId(getGroupId());
        String groupId = multiJob.getJobId();
        // An exception from any child builder, such as for a log id unknown to LogsManager,
        // propagates and aborts the whole group.
        ArrayList<ZalmeRioQueueJob> zalmeRioQueueJobs = createZalmeRioQueueJobs(groupId);
        if (zalmeRioQueueJobs.size()==0) {
            return null;
        }
        
        updateJobDefaults(multiJob);
        
        multiJob.setJobsList(zalmeRioQueueJobs);
        return multiJob;
    }
    
    private ArrayList<ZalmeRioQueueJob> createZalmeRioQueueJobs(String groupId) throws Exception{
        ArrayList<ZalmeRioQueueJob> list = new ArrayList<ZalmeRioQueueJob>();
        // A null or empty id list gives an empty result, and so a null group job.
        List<String> lbmIds = ZalmerioCollectionAdminHelper.getLbmsByLogCollectionPolicy(collectionPolicyId, null, true);
        if ( (lbmIds != null) && ( lbmIds.size() > 0) ) {
            for (String lbmId : lbmIds) {
                ZalmeRioDataStoreArchivingJobBuilder builder = new ZalmeRioDataStoreArchivingJobBuilder();
                builder.setLogId(lbmId);
                if (groupId != null){
                    builder.setGroupId(groupId);
                }

                // Children inherit user and level from this builder, but not its priority.
                builder.setUser(this.getUser());
                builder.setLevel(this.level);

                ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
                if (job != null) {
                    list.add(job);
                }
            }
        }
        return list;
    }
    
    
    public String getCollectionPolicyId() {
        return collectionPolicyId;
    }
    
    public void setCollectionPolicyId(String collectionPolicyId) {
        this.collectionPolicyId = collectionPolicyId;
    }
}
