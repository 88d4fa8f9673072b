/*
 * Carries admin-request options for a log collection unit as plain mutable flags with getters and
 * setters, on top of the base request that holds the action code. Callers set the flags before
 * handing the request to an adapter's update, which checks the request's type before reading any
 * of them.
 */
package zalmerio.eye.logcollection;

import com.zalmerio.logcollection.admin.CollectionUnitAdminRequest;

/**
 * Request carrying log-specific options on top of the base admin request. Only removeStorageLbm
 * and updateStorageLbmLocation are read by ZalmerioCollectionAdapter.update; the other flags are
 * plain carried state here.
 */
public class ZalmerioCollectionUnitAdminRequest extends CollectionUnitAdminRequest {
	/**
	 * When true and the action is 2, ZalmerioCollectionAdapter.update passes it to
	 * ZalmerioCollectionAdminHelper.removeCollectionUnitFromLbm together with the writers'
	 * targets.
	 */
	protected boolean removeStorageLbm = false;
	protected boolean updateStorageLbmLocation = false;
	/**
	 * Flags defaulting to true opt features in and those defaulting to false opt out, so a request
	 * built with the no-arg constructor keeps indexing, dashboards, and the collected-logs index
	 * and analytics enabled.
	 */
	protected boolean disableIndexing = false;
	protected boolean disableDashboard = false;
	protected boolean enableCollectedLogsIndex = true;
	/**
	 * Null means no application is set; nothing in this class checks it or gives it a default.
	 */
	protected String collectedLogsApplication = null;
	protected boolean enableCollectedLogsAnalytics = true;
	protected boolean isAtomicProcess = true;
	protected boolean useOriginalParameters = true;

	/**
	 * Leaves the action as the base no-arg constructor sets it, and every flag at its declared
	 * default.
	 */
	public ZalmerioCollectionUnitAdminRequest() {

	}

	/**
	 * Action code is passed through to the base request; code 2 is the one
	 * ZalmerioCollectionAdapter.update treats as removal.
	 */
	public ZalmerioCollectionUnitAdminRequest(int action) {
		super(action);
	}

	/**
	 * Shortcut for a removal-style request: for example, action 2 with true asks update to drop
	 * the unit from its log and to pass the storage-log removal flag along.
	 */
	public ZalmerioCollectionUnitAdminRequest(int action, boolean removeStorageLbm) {
		super(action);
		this.removeStorageLbm = removeStorageLbm;
	}

	public boolean isRemoveStorageLbm() {
		return removeStorageLbm;
	}

	public void setRemoveStorageLbm(boolean removeStorageLbm) {
		this.removeStorageLbm = removeStorageLbm;
	}

	public boolean isUpdateStorageLbmLocation() {
		return updateStorageLbmLocation;
	}

	public void setUpdateStorageLbmLocation(boolean updateStorageLbmLocation) {
		this.updateStorageLbmLocation = updateStorageLbmLocation;
	}

	public boolean isDisableIndexing() {
		return disableIndexing;
	}

	public void setDisableIndexing(boolean disableIndexing) {
		this.disableIndexing = disableIndexing;
	}

	public boolean isDisableDashboard() {
		return disableDashboard;
	}

	public void setDisableDashboard(boolean disableDashboard) {
		this.disableDashboard = disableDashboard;
	}

	public boolean isEnableCollectedLogsIndex() {
		return enableCollectedLogsIndex;
	}

	public void setEnableCollectedLogsIndex(boolean enableCollectedLogsIndex) {
		this.enableCollectedLogsIndex = enableCollectedLogsIndex;
	}

	public String getCollectedLogsApplication() {
		return collectedLogsApplication;
	}

	public void setCollectedLogsApplication(String collectedLogsApplication) {
		this.collectedLogsApplication = collectedLogsApplication;
	}

	public boolean isEnableCollectedLogsAnalytics() {
		return enableCollectedLogsAnalytics;
	}

	public void setEnableCollectedLogsAnalytics(boolean enableCollectedLogsAnalytics) {
		this.enableCollectedLogsAnalytics = enableCollectedLogsAnalytics;
	}

	public boolean isAtomicProcess() {
		return isAtomicProcess;
	}

	public void setAtomicProcess(boolean isAtomicProcess) {
		this.isAtomicProcess = isAtomicProcess;
	}

	public boolean isUseOriginalParameters() {
		return useOriginalParameters;
	}

	public void setUseOriginalParameters(boolean useOriginalParameters) {
		this.useOriginalParameters = useOriginalParameters;
	}

}
