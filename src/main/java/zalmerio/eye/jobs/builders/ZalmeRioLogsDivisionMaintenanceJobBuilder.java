/*
 * Builds the queue job for one data store maintenance run, with the builder's logsDivision map
 * passed as extra data and the job tied to the builder's group id. The index field only
 * distinguishes job ids and names: index 3 gives id dataStoreMaintenance_group_3 and name Data
 * Store Maintenance 3. Callers set logsDivision and index before calling createZalmeRioQueueJob,
 * because both are read only at build time.
 */
package zalmerio.eye.jobs.builders;

import java.util.List;
import java.util.Map;

import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioDataStoreMaintenanceJobExecuter;

public class ZalmeRioLogsDivisionMaintenanceJobBuilder extends ZalmeRioJobBuilder {
    
    private Map<String, List<String>> logsDivision;
    protected int index = 0;

    public ZalmeRioLogsDivisionMaintenanceJobBuilder() {
        
    }
    
    @Override
    public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
        
        ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("dataStoreMaintenance_group_"+index, "dataStoreMaintenance", "Data Store Maintenance "+index);
        details.setExecuterClass(ZalmeRioDataStoreMaintenanceJobExecuter.class.getName());
        
        // The map goes into the extra data under the key collectionPoliciesDivision, not under the
        // field's own name.
        details.setExtraData("collectionPoliciesDivision", this.logsDivision);
        details.setGroupJobId(this.getGroupId());
        
        ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);
        updateJobDefaults(job);

        return job;
    }

    public Map<String, List<String>> getLogsDivision() {
        return logsDivision;
    }

    public void setLogsDivision(Map<String, List<String>> logsDivision) {
        this.logsDivision = logsDivision;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

}
