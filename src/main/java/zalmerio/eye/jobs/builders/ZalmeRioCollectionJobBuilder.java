/*
 * Builds the queue job that runs one collection unit. It uses the plain collection executer, or
 * the data store collection executer when the data store manager is enabled for user collection.
 * createZalmeRioQueueJob takes the unit from the preset field or from the collection units
 * manager. It stops when system health forbids collection for the unit's policy, takes the log id
 * from the unit's adapters, then fills the details for the chosen path before applying the
 * inherited defaults.
 */
package zalmerio.eye.jobs.builders;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.locations.LocationInfo;

import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioCollectionJobExecuter;
import zalmerio.eye.jobs.executers.ZalmeRioDataStoreCollectionJobExecuter;
import zalmerio.eye.logcollection.data.ZalmerioLogLocationInfo;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.SystemHealthStatusException;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;

public class ZalmeRioCollectionJobBuilder extends ZalmeRioJobBuilder {
    
    protected String collectionId = null;
    protected CollectionUnit collectionUnit = null;
    /**
     * Only passed to the job on the data store path, as the string "true" or "false".
     */
    protected boolean runDataConsumers = true;
    
    
    public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
        
        if ((collectionId == null)||(collectionId.length() == 0)){
            throw new IllegalArgumentException("No collection id was supplied");
        }
        // A preset collectionUnit wins over the lookup by id; either result is checked for null
        // next.
        CollectionUnit cu = (collectionUnit != null) ? collectionUnit : LogCollectionManager.getInstance().getCollectionUnitsManager().getCollectionUnit(collectionId);
        if (cu == null){
            throw new IllegalArgumentException("No collection unit exists for  id " + collectionId);
        }
        
        // The keyed health data is read only when overall collection health is not OK. The job is
        // then refused only if the data for disk space, collections and this policy (for policy 7,
        // the key "collection_policy_7") reports failure.
        if (!ZalmeRioSystemHealth.getInstance().getSystemHealthStatus().isCollectionOK()) {
            String policyId = cu.getLogCollectionPolicyId();
            String[] keys = {"monitor_diskspace", "collections", "collection_policy_" + policyId};
            SystemHealthRepositoryData data = SystemHealthHelper.getDataByKeys(keys);
            if (data.isStatusFail()) {
                throw new SystemHealthStatusException("System Health Error: Collection is not allowed to run for policy " + policyId);
            }
        }
        
        
        // A unit with no collection handler, or with no adapters, leaves logId null.
        CollectionAdapter[] adapters = (cu.getCollectionHandler() == null) ? null : cu.getCollectionHandler().getAdapters();
        String logId = null;
        if ((adapters != null) && (adapters.length > 0)) {
            for (int i = 0; i < adapters.length; i++){
                LocationInfo info = adapters[i].getLocationInfo();
                // Only the first adapter whose location is an ZalmerioLogLocationInfo supplies the
                // log id; later adapters are ignored.
                if (info instanceof ZalmerioLogLocationInfo){
                    logId = ((ZalmerioLogLocationInfo)info).getLbmId();
                    break;
                }
            }
        }
        String name = cu.getName();
        
        boolean useDataStoreCollection = ZalmerioDataStoreManager.getInstance().isEnabled() && ZalmerioDataStoreManager.getInstance().isUseForUserCollection();
        
        ZalmeRioQueueJobDetails details = null;
        
        // On this path the key comes from logId, not collectionId, so a unit with no log location
        // gives "dataStoreCollection_null". The builder's priority is set to the store collection
        // priority.
        if (useDataStoreCollection) {
           setPriority(JobExecutionPolicy.STORE_COLLECTION_PRIORITY);
           details = new ZalmeRioQueueJobDetails("dataStoreCollection_" + logId, "dataStoreCollection", "Data Store Collection " + name + " (" +logId +")");
           details.setExecuterClass(ZalmeRioDataStoreCollectionJobExecuter.class.getName());
           details.setExtraData("dataStoreCollectionLbmId",logId);
           details.setExtraData("runDataConsumers",String.valueOf(isRunDataConsumers()));
        } else {
            details = new ZalmeRioQueueJobDetails("collection_" + collectionId, "collection", "Collection " + name + " (" +collectionId +")");
            details.setExecuterClass(ZalmeRioCollectionJobExecuter.class.getName());
            details.setExtraData("collectionId",collectionId);
        }
        
        // Applied on either path, but only when an adapter supplied a log id; otherwise object id,
        // type and log details are left unset here.
        if (logId != null ) {
            details.setObjectId(logId);
            details.setObjectType("Log");
            updateDetailsWithLog(details, logId);
        }
        details.setGroupJobId(getGroupId());
        ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);
        
        updateJobDefaults(job);
        
        return job;
    }
    

    public String getCollectionId() {
        return collectionId;
    }
    
    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }
    
    public CollectionUnit getCollectionUnit(){
        return collectionUnit;
    }
    public void setCollectionUnit(CollectionUnit collectionUnit){
        this.collectionUnit=collectionUnit;
    }

    public boolean isRunDataConsumers() {
        return runDataConsumers;
    }

    public void setRunDataConsumers(boolean runDataConsumers) {
        this.runDataConsumers = runDataConsumers;
    }

}
