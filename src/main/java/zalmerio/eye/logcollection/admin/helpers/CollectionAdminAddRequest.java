/*
 * Holds the parameters of a request to add a log source to collection: policy, user context, ids,
 * error model, the collected name, application and filter, and flags for analytics, indexing and
 * atomic processing. Setting the analytics or index flag through its setter clears
 * useOriginalParameters. A true value of that flag therefore means neither flag was set since
 * construction or since setUseOriginalParameters(true). All fields start at fixed defaults: object
 * fields null and every boolean true.
 */
package zalmerio.eye.logcollection.admin.helpers;

import com.zalmerio.logcollection.system.LogCollectionPolicy;

import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.logcollection.adapters.LogSourcePolicy;
import zalmerio.eye.site.UserContext;

public class CollectionAdminAddRequest {
	protected LogSourcePolicy logSourcePolicy =  null;
	protected UserContext userContext =  null;
	protected String logId = null;
	protected ErrorModel errModel = null;
	/**
	 * True by default. The analytics and index setters clear it even when the value passed equals
	 * the current one.
	 */
	protected boolean useOriginalParameters = true;
	/**
	 * Both collected-log flags default to true.
	 */
	protected boolean enableCollectedLogsAnalytics = true;
	protected boolean enableCollectedLogsIndex = true;
	protected String collectedLogsApplication = null;
	/**
	 * True by default; it is exposed as isAtomicProcess and setAtomicProcess rather than through
	 * the field's own name.
	 */
	protected boolean isAtomicProcess = true;
	protected LogCollectionPolicy collectionPolicy = null;
	protected String collectedName = null;
	protected String collectedId = null;
	protected String filterId = null;

	
	public LogSourcePolicy getLogSourcePolicy() {
		return logSourcePolicy;
	}
	public void setLogSourcePolicy(LogSourcePolicy logSourcePolicy) {
		this.logSourcePolicy = logSourcePolicy;
	}
	public UserContext getUserContext() {
		return userContext;
	}
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}
	public String getLogId() {
		return logId;
	}
	public void setLogId(String logId) {
		this.logId = logId;
	}
	public ErrorModel getErrModel() {
		return errModel;
	}
	public void setErrModel(ErrorModel errModel) {
		this.errModel = errModel;
	}
	public boolean isEnableCollectedLogsAnalytics() {
		return enableCollectedLogsAnalytics;
	}
	public void setEnableCollectedLogsAnalytics(boolean enableCollectedLogsAnalytics) {
		// Cleared before the assignment. Calling setUseOriginalParameters(true) afterwards
		// restores the flag but leaves the new value in place.
		useOriginalParameters = false;
		this.enableCollectedLogsAnalytics = enableCollectedLogsAnalytics;
	}
	public boolean isEnableCollectedLogsIndex() {
		return enableCollectedLogsIndex;
	}
	public void setEnableCollectedLogsIndex(boolean enableCollectedLogsIndex) {
		// Same effect as the analytics setter: any call marks the request as not using the
		// original parameters.
		useOriginalParameters = false;
		this.enableCollectedLogsIndex = enableCollectedLogsIndex;
	}
	public String getCollectedLogsApplication() {
		return collectedLogsApplication;
	}
	public void setCollectedLogsApplication(String collectedLogsApplication) {
		this.collectedLogsApplication = collectedLogsApplication;
	}
	public boolean isUseOriginalParameters() {
		return useOriginalParameters;
	}
	/**
	 * The only way to set the flag back to true; it does not reset the analytics or index values.
	 */
	public void setUseOriginalParameters(boolean useOriginalParameters) {
		this.useOriginalParameters = useOriginalParameters;
	}
	public boolean isAtomicProcess() {
		return isAtomicProcess;
	}
	public void setAtomicProcess(boolean isAtomicProcess) {
		this.isAtomicProcess = isAtomicProcess;
	}
	public LogCollectionPolicy getCollectionPolicy() {
		return collectionPolicy;
	}
	public void setCollectionPolicy(LogCollectionPolicy collectionPolicy) {
		this.collectionPolicy = collectionPolicy;
	}
	public String getCollectedName() {
		return collectedName;
	}
	public void setCollectedName(String collectedName) {
		this.collectedName = collectedName;
	}
	public String getCollectedId() {
		return collectedId;
	}
	public void setCollectedId(String collectedId) {
		this.collectedId = collectedId;
	}
	public String getFilterId() {
		return filterId;
	}
	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}

}
