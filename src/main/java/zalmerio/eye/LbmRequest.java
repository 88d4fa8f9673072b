package zalmerio.eye;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.managment.ZalmeRioClusterNodeInfo;

/**
 * LinearBrowsingManager Request
 */
public class LbmRequest implements Cloneable {

	/**
	 * The LBM ID
	 */
	protected String lbmId;
	
	/**
	 * Indicates if only meta data is returned
	 */
	protected boolean isInfoOnly = false;	
	
	
	protected boolean writeErrorToLog = false;


	/**
	 * Indicates if only statistics data is needed exclude records data
	 */
	protected boolean staticDataOnly = false;
	
	
	protected boolean adminMode = false;
	
	
	/**
	 * Cluster Node
	 */
	protected ZalmeRioClusterNodeInfo clusterNode;
	
	/**
	 * Read from the properties at construction, defaulting to true when the property is absent.
	 */
	protected boolean useOnlineDataSource = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.useOnlineDataSource", true);
	
	protected boolean useOfflineDataSource = true;	
	
	protected boolean isDedicated = false;
	
	protected boolean usePooledReader = false;
	
	protected boolean doUpdate = true;
		
	protected boolean useCachedLbm = true;
	
	protected boolean reuse = false;
	
	
	/**
	 * Read-only is on unless a caller turns it off.
	 */
	protected boolean isReadOnly = true;
	
	
	protected boolean isDataEventListener = true;
	
	protected boolean patternValidationMode = false;
	
	protected boolean updateActualRefIds = false;
	
	protected boolean allowNullId = false;
	
	protected boolean isInternal = false;
	
	public boolean isDataEventListener() {
		return isDataEventListener;
	}

	public void setDataEventListener(boolean isDataEventListener) {
		this.isDataEventListener = isDataEventListener;
	}

	protected static final Logger log = Logger.getLogger(LbmRequest.class);

	
	protected String logTypes = null;
	
	
	
	public LbmRequest() {
		super();
	}
	
	public LbmRequest(String lbmId) {
		super();
		this.lbmId = lbmId;
	}
	
	
	
	/**
	 * The lbmId stays null; callers set it later through setLbmId.
	 */
	public LbmRequest(boolean isInfoOnly, boolean writeErrorToLog, boolean staticDataOnly) {
		super();
		this.isInfoOnly = isInfoOnly;
		this.writeErrorToLog = writeErrorToLog;		
		this.staticDataOnly = staticDataOnly;
	}
	
	public LbmRequest(String lbmId,boolean isInfoOnly, boolean writeErrorToLog, boolean staticDataOnly) {
		super();
		this.lbmId = lbmId;
		this.isInfoOnly = isInfoOnly;
		this.writeErrorToLog = writeErrorToLog;		
		this.staticDataOnly = staticDataOnly;
	}
	
	/**
	 * Every flag not listed keeps its field default, and useOnlineDataSource is overridden here
	 * rather than read from the properties.
	 */
	public LbmRequest(boolean useOnlineDataSource, boolean useOfflineDataSource, 
			boolean useCachedLbm, boolean doUpdate, 
			boolean isInfoOnly, boolean writeErrorToLog, boolean staticDataOnly, boolean adminMode) {
		super();
		this.useOnlineDataSource = useOnlineDataSource;
		this.useOfflineDataSource = useOfflineDataSource;
		this.useCachedLbm = useCachedLbm;
		this.doUpdate = doUpdate;
		this.isInfoOnly = isInfoOnly;
		this.writeErrorToLog = writeErrorToLog;
		this.staticDataOnly = staticDataOnly;
		this.adminMode = adminMode;
	}	

	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		// Shallow copy: clusterNode and the strings are shared with the original.
		LbmRequest result = null;
		try {
			result = (LbmRequest) super.clone();			
		} catch (CloneNotSupportedException e) {
			// Cannot occur while this class implements Cloneable; if it did, null would be
			// returned.
			log.error("Failed to clone LbmRequest " + this, e);
		}
		return result;
		
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Only the id and data source flags are shown; a null id is printed as "N?A".
		return "lbmId = " + ((lbmId != null) ? lbmId : "N?A") +  ", offline ds = " + useOfflineDataSource + ", online ds = " + useOnlineDataSource + ", update on init = " + doUpdate;
	}
	/**
	 * @return the lbmId
	 */
	public String getLbmId() {
		return lbmId;
	}
	/**
	 * @param lbmId the lbmId to set
	 */
	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}
	/**
	 * @return the isInfoOnly
	 */
	public boolean isInfoOnly() {
		return isInfoOnly;
	}
	/**
	 * @param isInfoOnly the isInfoOnly to set
	 */
	public void setInfoOnly(boolean isInfoOnly) {
		this.isInfoOnly = isInfoOnly;
	}
	/**
	 * @return the writeErrorToLog
	 */
	public boolean isWriteErrorToLog() {
		return writeErrorToLog;
	}
	/**
	 * @param writeErrorToLog the writeErrorToLog to set
	 */
	public void setWriteErrorToLog(boolean writeErrorToLog) {
		this.writeErrorToLog = writeErrorToLog;
	}
	/**
	 * @return the staticDataOnly
	 */
	public boolean isStaticDataOnly() {
		return staticDataOnly;
	}
	/**
	 * @param staticDataOnly the staticDataOnly to set
	 */
	public void setStaticDataOnly(boolean staticDataOnly) {
		this.staticDataOnly = staticDataOnly;
	}
	

	/**
	 * @return the adminMode
	 */
	public boolean isAdminMode() {
		return adminMode;
	}

	/**
	 * @param adminMode the adminMode to set
	 */
	public void setAdminMode(boolean adminMode) {
		this.adminMode = adminMode;
	}

	public ZalmeRioClusterNodeInfo getClusterNode() {
		return clusterNode;
	}

	public void setClusterNode(ZalmeRioClusterNodeInfo clusterNode) {
		this.clusterNode = clusterNode;
	}

	/**
	 * @return the useOnlineDataSource
	 */
	public boolean isUseOnlineDataSource() {
		return useOnlineDataSource;
	}

	/**
	 * @param useOnlineDataSource the useOnlineDataSource to set
	 */
	public void setUseOnlineDataSource(boolean useOnlineDataSource) {
		this.useOnlineDataSource = useOnlineDataSource;
	}

	/**
	 * @return the useOfflineDataSource
	 */
	public boolean isUseOfflineDataSource() {
		return useOfflineDataSource;
	}

	/**
	 * @param useOfflineDataSource the useOfflineDataSource to set
	 */
	public void setUseOfflineDataSource(boolean useOfflineDataSource) {
		this.useOfflineDataSource = useOfflineDataSource;
	}

	/**
	 * @return the isDedicated
	 */
	public boolean isDedicated() {
		return isDedicated;
	}

	/**
	 * @param isDedicated the isDedicated to set
	 */
	public void setDedicated(boolean isDedicated) {
		this.isDedicated = isDedicated;
	}

	/**
	 * @return the doUpdate
	 */
	public boolean isDoUpdate() {
		return doUpdate;
	}

	/**
	 * @param doUpdate the doUpdate to set
	 */
	public void setDoUpdate(boolean doUpdate) {
		this.doUpdate = doUpdate;
	}

	public boolean isUsePooledReader() {
		return usePooledReader;
	}

	public void setUsePooledReader(boolean usePooledReader) {
		this.usePooledReader = usePooledReader;
	}

	public boolean isUseCachedLbm() {
		return useCachedLbm;
	}

	public void setUseCachedLbm(boolean useCachedLbm) {
		this.useCachedLbm = useCachedLbm;
	}

	public boolean isReadOnly() {
		return isReadOnly;
	}

	public void setReadOnly(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}

	/**
	 * @return the patternValidationMode
	 */
	public boolean isPatternValidationMode() {
		return patternValidationMode;
	}

	/**
	 * @param patternValidationMode the patternValidationMode to set
	 */
	public void setPatternValidationMode(boolean patternValidationMode) {
		this.patternValidationMode = patternValidationMode;
	}

	/**
	 * @return the reuse
	 */
	public boolean isReuse() {
		return reuse;
	}

	/**
	 * @param reuse the reuse to set
	 */
	public void setReuse(boolean reuse) {
		this.reuse = reuse;
	}

	/**
	 * @return the updateActualRefIds
	 */
	public boolean isUpdateActualRefIds() {
		return updateActualRefIds;
	}

	/**
	 * @param updateActualRefIds the updateActualRefIds to set
	 */
	public void setUpdateActualRefIds(boolean updateActualRefIds) {
		this.updateActualRefIds = updateActualRefIds;
	}

	/**
	 * @return the allowNullId
	 */
	public boolean isAllowNullId() {
		return allowNullId;
	}

	/**
	 * @param allowNullId the allowNullId to set
	 */
	public void setAllowNullId(boolean allowNullId) {
		this.allowNullId = allowNullId;
	}

	/**
	 * @return the isInternal
	 */
	public boolean isInternal() {
		return isInternal;
	}

	/**
	 * @param isInternal the isInternal to set
	 */
	public void setInternal(boolean isInternal) {
		this.isInternal = isInternal;
	}
	
	public String getLogTypes() {
		return logTypes;
	}

	public void setLogTypes(String logTypes) {
		this.logTypes = logTypes;
	}

}
