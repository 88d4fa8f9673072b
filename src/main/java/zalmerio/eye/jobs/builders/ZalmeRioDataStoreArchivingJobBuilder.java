/*
 * Builds a data store archiving job for one log id. The id is checked against LogsManager, the job
 * is named by the log's path to root when present, and the details are tagged as a Log object run
 * by ZalmeRioDataStoreArchivingJobExecuter.
 */
package zalmerio.eye.jobs.builders;

import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioDataStoreArchivingJobExecuter;

/**
 * Builds an archiving job for one log, also used per log by
 * ZalmeRioDataStoreArchivingMultiJobBuilder.
 */
public class ZalmeRioDataStoreArchivingJobBuilder extends ZalmeRioJobBuilder{
    
    protected String logId;
    
    public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
        // Priority 2 is forced inside the build call itself, so any priority set on this builder
        // beforehand is overwritten each time a job is created.
        this.setPriority(2);
        if ((logId == null)||(logId.length() == 0)){
            throw new IllegalArgumentException("No log id was supplied");
        }
        LogInfo logInfo = LogsManager.getInstance().getLogInfo(logId);
        if (logInfo == null){
            throw new IllegalArgumentException("Log doesn't exists for id " + logId);
        }
        String name = logInfo.getLbmName();
        // A null or empty path to root keeps the log's own name.
        String pathToRoot = logInfo.getPathToRoot();
        if ((pathToRoot != null) && (pathToRoot.length()>0)){
            name = pathToRoot;
        }
        // The key "dataStoreArchiving_<logId>" shares its prefix and type with the policy-level
        // group job built by the multi builder, which puts the policy id in place of the log id.
        ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("dataStoreArchiving_" + logId, "dataStoreArchiving", "Data Store Archiving for log " + name +" (" + logId + ")");
        details.setShortJobName(name);
        details.setExecuterClass(ZalmeRioDataStoreArchivingJobExecuter.class.getName());
        details.setGroupJobId(getGroupId());
        details.setObjectId(logId);
        details.setObjectType("Log");
        updateDetailsWithLog(details, logId);
        details.setExtraData("logId",logId);
        
        ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);
        
        updateJobDefaults(job);

        return job;
    }
    
    
    public String getLogId() {
        return logId;
    }
    
    public void setLogId(String logId) {
        this.logId = logId;
    }
    
}
