/*
 * Builds a group job that wraps several shredder jobs so they are queued as one unit. Validation,
 * priority, default description and extra data follow the same rules as the single multi-shredder
 * builder. The difference is the result: a stand-alone ZalmeRioQueueGroupJob that holds the inner
 * jobs as its job list, and whose own job id becomes the group id of every inner job. For groups
 * of more than one job, it also sets a thread weight from the resource consumer configuration.
 * setJobs clears the inner group ids first, and the build then sets them to the new group's id.
 */
package zalmerio.eye.jobs.builders;

import java.util.ArrayList;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioShredderMultJobExecuter;
import zalmerio.eye.util.StringUtil;

public class ZalmeRioMultiShredderJobGroupBuilder  extends  ZalmeRioMultiJobBuilder {

    
    protected String dataGenerationType = null;
    protected ZalmeRioQueueJob [] jobs = null;
    protected String desc;
    protected String jobType;
    protected String processType;

    protected String jobKey = "all";
    
    public ZalmeRioMultiShredderJobGroupBuilder() {
        setPriority(2);
    }
    
    @Override
    public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
        
        if (jobs == null || jobs.length == 0) {
            throw new IllegalArgumentException("No shredder jobs request was supplied");
        }
        if (dataGenerationType == null || dataGenerationType.length() == 0) {
            throw new IllegalArgumentException("No widget data generation type was supplied");
        }
        if (StringUtil.isEmpty(jobType)){
            throw new IllegalArgumentException("No job type was supplied");
        }
        
        // The raised priority stays on the builder, so it also applies to later builds.
        if (dataGenerationType.equals("manual")){
            setPriority(JobExecutionPolicy.USER_PRIORITY);
        }
        if (desc== null){
            // The description is stored in desc, so later builds keep the job count from the first
            // build.
            desc = "Shredder data generation for "+(StringUtil.isNotEmpty(jobKey) ? jobKey+ " with ":"")+jobs.length+" jobs";
        }
        
        
        ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("multiJobs_"+this.jobType+"_"+this.jobKey+"_"+dataGenerationType, jobType, dataGenerationType+" "+desc);
        details.setObjectType(jobType);

        details.setExtraData("jobsRequest", jobs);
        details.setExtraData("shredderDataGenerationType", dataGenerationType);
        if (jobType != null){
            details.setExtraData("shredderSourceType", jobType);
        }
        if (processType != null){
            details.setExtraData("shredderProcessType", processType);
        }
        details.setExtraData("cpuLimit", new Double(getCpuLimit()));
        details.setExecuterClass(ZalmeRioShredderMultJobExecuter.class.getName());
        
        // The group job is created before the inner jobs are attached, because its job id is the
        // value the inner jobs are linked to.
        ZalmeRioQueueGroupJob multiJob = new ZalmeRioQueueGroupJob(details);
        multiJob.setStandAlone(true);
        
        // The outer group job gets the builder's group id, while the inner jobs get this new group
        // job's own id in the loop below.
        details.setGroupJobId(this.getGroupId());
        
        String groupId = multiJob.getJobId();
        ArrayList<ZalmeRioQueueJob> jobsList= new ArrayList<ZalmeRioQueueJob>();
        // The caller's job details are changed in place, replacing the null group id that setJobs
        // left on them.
        for (ZalmeRioQueueJob job : jobs ){
            job.getDetails().setGroupJobId(groupId);
            
            jobsList.add(job);
            
        }
        
        multiJob.setJobsList(jobsList);
        
        // weight the group by the consumer's configured thread count
        if (jobsList.size()>1){
            // Level 2 selects the heavy consumer. For example, job type logs gives consumer
            // heavy.shredderjobs.logs instead of shredderjobs.logs.
            boolean isHeavy = getLevel() == 2;
            String consumerType = "shredderjobs."+jobType;
            if (isHeavy){
                consumerType = "heavy."+consumerType;
            }
            // The jobsWeight-specific thread count is tried first. If it reads -1, meaning it is
            // unset, the consumer's general threadsCount is read, also with -1 as its default.
            int threadsCount = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("resourceConsumer."+consumerType+".jobsWeight.threadsCount", -1); 
            if (threadsCount == -1){
                threadsCount = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("resourceConsumer."+consumerType+".threadsCount", threadsCount);
            }
            // No weight is set unless a positive count is configured. For example, threadsCount 8
            // with 3 jobs gives weight 3, while 6 jobs, which is more than 4, give weight 8.
            if (threadsCount > 0){
                int threadsWeight = jobsList.size()>4  ? threadsCount: jobsList.size();
                multiJob.setJobThreadsWeight(threadsWeight);
            }
        }
        // Defaults are applied last, after the job list and the thread weight are set.
        updateJobDefaults(multiJob);

        return multiJob;
    }
    
    /**
     * Gives, for example, shredder.logs, or plain shredder when no job type is set.
     */
    protected String getBuilderType(){
        return "shredder"+(StringUtil.isNotEmpty(jobType) ? "."+jobType : "");
    }
    
    protected boolean isUsingLogicPolicyInformation(){
        return true;
    }

    public String getDataGenerationType() {
        return dataGenerationType;
    }

    public void setDataGenerationType(String dataGenerationType) {
        this.dataGenerationType = dataGenerationType;
    }


    public ZalmeRioQueueJob[] getJobs() {
        return jobs;
    }


    /**
     * Clears the group ids on the given jobs in place before storing the array;
     * createZalmeRioQueueJob later sets them to the new group's id.
     */
    public void setJobs(ZalmeRioQueueJob[] jobs) {
        if (jobs != null ){
            for (ZalmeRioQueueJob job : jobs){
                ZalmeRioQueueJobDetails details = job.getDetails();
                if (details != null){
                    details.setGroupJobId(null);
                }
            }
        }
        this.jobs = jobs;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getJobKey() {
        return jobKey;
    }

    public void setJobKey(String jobKey) {
        this.jobKey = jobKey;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    

}
