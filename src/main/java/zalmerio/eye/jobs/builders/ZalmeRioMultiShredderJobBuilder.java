/*
 * Builds one queue job that carries an array of shredder jobs for the multi-job shredder executer.
 * createZalmeRioQueueJob requires the jobs, a data generation type and a job type. It raises the
 * priority to user priority for manual generation and fills in a default description when none is
 * set. It then passes the jobs, the types, the process type and the CPU limit as extra data.
 * setJobs clears the group id of each incoming job, so only the outer job carries the builder's
 * group id.
 */
package zalmerio.eye.jobs.builders;

import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioShredderMultJobExecuter;
import zalmerio.eye.util.StringUtil;

public class ZalmeRioMultiShredderJobBuilder  extends ZalmeRioJobBuilder {

    
    protected String dataGenerationType = null;
    protected ZalmeRioQueueJob [] jobs = null;
    protected String desc;
    protected String jobType;
    protected String processType;

    /**
     * Default key, used in the job id and in the default description when no other key is set.
     */
    protected String jobKey = "all";
    
    public ZalmeRioMultiShredderJobBuilder() {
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
        
        // The raised priority stays on the builder, so later builds from the same builder keep it
        // even for other generation types.
        if (dataGenerationType.equals("manual")){
            setPriority(JobExecutionPolicy.USER_PRIORITY);
        }
        if (desc== null){
            // For example, key all with 3 jobs gives Shredder data generation for all with 3 jobs,
            // and an empty key drops the "all with " part. The text is stored in desc, so later
            // builds reuse it even if the job count changes.
            desc = "Shredder data generation for "+(StringUtil.isNotEmpty(jobKey) ? jobKey+ " with ":"")+jobs.length+" jobs";
        }
        
        
        // For example, job type logs, key all and generation type manual give id
        // multiJobs_logs_all_manual. The display name puts the generation type in front of the
        // description.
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
        // The CPU limit is boxed as a Double before it is stored in the extra data.
        details.setExtraData("cpuLimit", new Double(getCpuLimit()));
        details.setExecuterClass(ZalmeRioShredderMultJobExecuter.class.getName());
        details.setGroupJobId(this.getGroupId());
        
        ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);
        updateJobDefaults(job);

        return job;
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
     * Group ids are cleared on the caller's own job objects before the array is stored, and jobs
     * with null details are skipped. A null array is stored without any changes.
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
