/*
 * Builds a job that hands a log id and a maintenance flag to ZalmeRioDataConsumerJobExecuter. No
 * validation or log lookup is done, so a missing logId yields the key "dataConsumer_null".
 */
package zalmerio.eye.jobs.builders;

import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioDataConsumerJobExecuter;

public class ZalmeRioDataConsumerJobBuilder extends ZalmeRioJobBuilder{
    
    protected String logId;
    protected boolean maintenance = false;
    
    /**
     * Priority 2 is set at construction, so a later setPriority call on the builder replaces it.
     */
    public ZalmeRioDataConsumerJobBuilder() {
        this.setPriority(2);
    }
    
    public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
        ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("dataConsumer_" + logId, "dataConsumer", "Consuming data for log " + logId);
        details.setExtraData("logId",logId);
        // maintenance travels as the string "true" or "false".
        details.setExtraData("maintenance",String.valueOf(maintenance));
        details.setExecuterClass(ZalmeRioDataConsumerJobExecuter.class.getName());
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
    
    public boolean isMaintenance() {
        return maintenance;
    }
    
    public void setMaintenance(boolean maintenance) {
        this.maintenance = maintenance;
    }
    
    
    
}
