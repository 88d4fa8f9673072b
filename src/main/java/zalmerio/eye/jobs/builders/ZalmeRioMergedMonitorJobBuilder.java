/*
 * Extends the monitor job builder so that one job can run several related monitors. The parent's
 * build calls setAdditionalExtraData, and this class overrides it. When relatedMonitorIds is
 * non-empty, the override switches the executer to the multi-monitor one and adds the id set, plus
 * the per-monitor prepared data when there is any. With an empty set, the job is built exactly as
 * a plain monitor job.
 */
package zalmerio.eye.jobs.builders;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioMultiMonitorJobExecuter;

public class ZalmeRioMergedMonitorJobBuilder extends ZalmeRioMonitorJobBuilder {
    
    protected Set<String> relatedMonitorIds = new HashSet<String>();
    private  Map<String, Serializable>relatedMonitorToRelatedData = new HashMap<String, Serializable>();
    
    public ZalmeRioMergedMonitorJobBuilder() {
    }

    
    /**
     * The parent sets the single-monitor executer before it calls this hook, so the executer class
     * set here replaces it.
     */
    protected void setAdditionalExtraData(ZalmeRioQueueJobDetails details){
        if (!this.relatedMonitorIds.isEmpty()){
            details.setExecuterClass(ZalmeRioMultiMonitorJobExecuter.class.getName());
            if (relatedMonitorIds!= null){
                details.setExtraData("monitorRelatedIds", relatedMonitorIds);
                // An empty data map is left out entirely instead of being stored as an empty
                // entry.
                if (!this.relatedMonitorToRelatedData.isEmpty()){
                    details.setExtraData("monitorRelatedIdsToPreparedDataMap", this.relatedMonitorToRelatedData);
                }
            }
        }
    }

    

    public Set<String> getRelatedMonitorIds() {
        return relatedMonitorIds;
    }


    public void setRelatedMonitorIds(Set<String> relatedMonitorIds) {
        this.relatedMonitorIds = relatedMonitorIds;
    }

    public Map<String, Serializable> getRelatedMonitorToRelatedData() {
        return relatedMonitorToRelatedData;
    }


    public void setRelatedMonitorToRelatedData(Map<String, Serializable> relatedMonitorToRelatedData) {
        this.relatedMonitorToRelatedData = relatedMonitorToRelatedData;
    }

}
