/*
 * Builds a data forwarding job for one log. The log id must be set and must resolve through
 * LogsManager, whose LogInfo supplies the display name. The details are then tagged as a Log
 * object and handed to ZalmeRioDataForwardingJobExecuter with the inherited defaults.
 */
package zalmerio.eye.jobs.builders;

import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioDataForwardingJobExecuter;

public class ZalmeRioDataForwardingJobBuilder extends ZalmeRioJobBuilder{
    
    protected String logId = null;
    
    
    public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
        
        if ((logId == null)||(logId.length() == 0)){
            throw new IllegalArgumentException("No log id was supplied");
        }
        LogInfo logInfo = LogsManager.getInstance().getLogInfo(logId);
        if (logInfo == null){
            throw new IllegalArgumentException("Log doesn't exists for id " + logId);
        }
        // A non-empty path to root replaces the log's plain name in both the title and the short
        // job name. For example, name "web" with path "Prod/web" gives "Data forwarding for log
        // Prod/web (id)".
        String name = logInfo.getLbmName();
        String pathToRoot = logInfo.getPathToRoot();
        if ((pathToRoot != null) && (pathToRoot.length()>0)) {
            name = pathToRoot;
        }
        
        
        
        ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("dataForwarding_" + logId, "dataForwarding", "Data forwarding for log " + name + " (" +logId +")");
        details.setShortJobName(name);
        details.setObjectId(logId);
        details.setObjectType("Log");
        updateDetailsWithLog(details, logId);
        details.setExtraData("logId",logId);
        details.setExecuterClass(ZalmeRioDataForwardingJobExecuter.class.getName());
        details.setGroupJobId(getGroupId());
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
