/*
 * Builds a data store collection job for one log id, with optional filters, consumer, priority and
 * live flags, restructuring, source file handling, a custom host and extra details. The setters
 * fill the fields, then createZalmeRioQueueJob checks the id against LogsManager and blocks the
 * job when system health forbids collection for logCollectionPolicyId. It then forces the store
 * collection priority and copies each setting into the details for
 * ZalmeRioDataStoreCollectionJobExecuter, finishing with the inherited defaults.
 */
package zalmerio.eye.jobs.builders;

import com.zalmerio.logcollection.sourcedatahandlers.SourceFilesHandlingConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioDataStoreCollectionJobExecuter;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.SystemHealthStatusException;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;

public class ZalmeRioDataStoreCollectionJobBuilder extends ZalmeRioJobBuilder {
    
    protected String lbmId = null;
    protected String dataFilterQuery = null;
    protected DateFilter dataDateFilter = null;
    /**
     * Used only in the health check keys and never checked, so a null id gives the key
     * "collection_policy_null".
     */
    protected String logCollectionPolicyId;
    protected boolean runDataConsumers = true;
    protected boolean forceDataConsumers = false;
    protected boolean isUserPriority = false;
    protected boolean isLive = false;
    protected boolean useUniqueKey = false;
    protected boolean restructure = false;
    /**
     * Raw map, created on first setExtraData call; when non-null it is passed to the details'
     * setExtraDetails.
     */
    protected HashMap extraDetails = null;
    protected SourceFilesHandlingConfiguration sourceFilesHandlingConfiguration = null;
    protected String customHost = null;


    public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
        
        if ((lbmId == null)||(lbmId.length() == 0)){
            throw new IllegalArgumentException("No collection lbm id was supplied");
        }
        
        LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
        if (logInfo == null) {
            throw new IllegalArgumentException("Log with id " + lbmId + " does not exist");
        }

        // Health data is read only when overall collection health is not OK, and the job is then
        // refused only if the data for disk space, collections and this policy reports failure.
        if (!ZalmeRioSystemHealth.getInstance().getSystemHealthStatus().isCollectionOK()) {
            String[] keys = {"monitor_diskspace", "collections", "collection_policy_" + logCollectionPolicyId};
            SystemHealthRepositoryData data = SystemHealthHelper.getDataByKeys(keys);
            if (data.isStatusFail()) {
                throw new SystemHealthStatusException("System Health Error: Collection is not allowed to run for policy " + logCollectionPolicyId);
            }
        }

        // Any priority set on the builder beforehand is overwritten here for every job of this
        // type.
        setPriority(JobExecutionPolicy.STORE_COLLECTION_PRIORITY);
        String name = logInfo.getLbmName();
        
        String pathToRoot = logInfo.getPathToRoot();
        if ((pathToRoot != null) && (pathToRoot.length()>0)){
            name = pathToRoot;
        }
        
        // Without useUniqueKey, jobs for the same log share the key "dataStoreCollection_<lbmId>".
        // With it, the current time is appended in the htmlInputDateFormat pattern. The default
        // pattern MM/dd/yyyy HH:mm:ss has one-second resolution, so two jobs built in the same
        // second still share a key.
        String jobKey = "dataStoreCollection_" + lbmId;
        if (isUseUniqueKey()) {
            String datePattern = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
            SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
            String date = sdf.format(new Date());
            jobKey = jobKey + "_" + date;
        }

        ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails(jobKey, "dataStoreCollection", "Data Store Collection " + name + " (" +lbmId +")");
        details.setObjectId(lbmId);
        details.setObjectType("Log");
        updateDetailsWithLog(details, lbmId);
        // A null or empty custom host leaves whatever host the details already carry.
        if (StringUtils.isNotEmpty(getCustomHost())) {
            details.setHost(getCustomHost());
        }
        
        if (extraDetails != null) {
            details.setExtraDetails(extraDetails);
        }
        
        details.setExtraData("dataStoreCollectionLbmId",lbmId);
        details.setExtraData("dataFilterQuery",dataFilterQuery);
        details.setExtraData("dataDateFilter",dataDateFilter);
        // Each boolean flag is stored as the string "true" or "false", so readers get strings,
        // while the filters and configuration go in as objects.
        details.setExtraData("runDataConsumers",String.valueOf(isRunDataConsumers()));
        details.setExtraData("forceDataConsumers",String.valueOf(isForceDataConsumers()));
        details.setExtraData("isUserPriority",String.valueOf(isUserPriority()));
        details.setExtraData("restructure",String.valueOf(isRestructure()));
        details.setExtraData("isLive",String.valueOf(isLive()));
        // Readers of the details must look this value up by this exact key string.
        details.setExtraData("sourceFilesHandlingConfiguraiton",getSourceFilesHandlingConfiguration());
        
        

        details.setExecuterClass(ZalmeRioDataStoreCollectionJobExecuter.class.getName());
        details.setGroupJobId(getGroupId());
        ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);

        updateJobDefaults(job);

        return job;
    }

    /**
     * Returns null both when no extra details map exists yet and when the key is absent.
     */
    public Object getExtraData(String key){
        return (extraDetails == null)? null:extraDetails.get(key);
    }
    /**
     * The first call creates the map, so getExtraDetails stays null until a value is set or a map
     * is supplied.
     */
    public void setExtraData(String key, Object value){
        if (extraDetails == null){
            extraDetails = new HashMap();
        }
        extraDetails.put(key, value);
    }
 
    public String getLbmId(){
        return lbmId;
    }
    public void setLbmId(String lbmId){
        this.lbmId = lbmId;
    }

    public String getDataFilterQuery(){
        return dataFilterQuery;
    }
    public void setDataFilterQuery(String dataFilterQuery){
        this.dataFilterQuery = dataFilterQuery;
    }

    public DateFilter getDataDateFilter(){
        return dataDateFilter;
    }
    public void setDataDateFilter(DateFilter dataDateFilter){
        this.dataDateFilter = dataDateFilter;
    }

    public String getLogCollectionPolicyId() {
        return logCollectionPolicyId;
    }

    public void setLogCollectionPolicyId(String logCollectionPolicyId) {
        this.logCollectionPolicyId = logCollectionPolicyId;
    }
    
    public boolean isRunDataConsumers() {
        return runDataConsumers;
    }
    
    public void setRunDataConsumers(boolean runDataConsumers) {
        this.runDataConsumers = runDataConsumers;
    }

    public boolean isForceDataConsumers() {
        return forceDataConsumers;
    }

    public void setForceDataConsumers(boolean forceDataConsumers) {
        this.forceDataConsumers = forceDataConsumers;
    }

    public boolean isUserPriority() {
        return isUserPriority;
    }

    public void setUserPriority(boolean isUserPriority) {
        this.isUserPriority = isUserPriority;
    }

    public boolean isLive() {
		return isLive;
	}

	public void setLive(boolean isLive) {
		this.isLive = isLive;
	}

    public boolean isUseUniqueKey() {
        return useUniqueKey;
    }

    public void setUseUniqueKey(boolean useUniqueKey) {
        this.useUniqueKey = useUniqueKey;
    }

    public boolean isRestructure() {
        return restructure;
    }

    public void setRestructure(boolean restructure) {
        this.restructure = restructure;
    }

    public HashMap getExtraDetails() {
        return extraDetails;
    }

    /**
     * The map is kept by reference, so later setExtraData calls write into the caller's map.
     */
    public void setExtraDetails(HashMap extraDetails) {
        this.extraDetails = extraDetails;
    }

    public SourceFilesHandlingConfiguration getSourceFilesHandlingConfiguration() {
        return sourceFilesHandlingConfiguration;
    }

    public void setSourceFilesHandlingConfiguration(SourceFilesHandlingConfiguration sourceFilesHandlingConfiguration) {
        this.sourceFilesHandlingConfiguration = sourceFilesHandlingConfiguration;
    }

    public String getCustomHost() {
        return customHost;
    }

    public void setCustomHost(String customHost) {
        this.customHost = customHost;
    }
}
