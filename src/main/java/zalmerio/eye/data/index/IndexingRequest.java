/*
 * Carries the options for one indexing run: the object to index, create and synched flags, a CPU
 * limit, optimization settings, the user context and initiator, flags for waiting, reindexing,
 * deleting and validating, and a last data block id. It is a plain settable holder with no logic
 * of its own.
 */
package zalmerio.eye.data.index;

import zalmerio.eye.site.UserContext;

public class IndexingRequest {

	protected Object indexedObject;

	protected boolean create;
	
	/**
	 * False for the no-argument constructor, but the other constructors set it to true unless
	 * given false.
	 */
	protected boolean synchedRequest = false;
	
	/**
	 * Starts at -1, as do minDocsToForceOptimization and dataLastBlockId, until a setter changes
	 * it.
	 */
	protected double cpuLimit = -1d;
	
	protected boolean doOptimization = true;
	
	protected int minDocsToForceOptimization = -1;
	
	protected UserContext userContext;
	
	protected String initiator;
	
	protected boolean waitIfIndexing = false;
	
	protected boolean reIndex = false;
	
	protected boolean doDelete = false;
	
	protected boolean validateData = false;
	
	protected long dataLastBlockId = -1;
	
	public IndexingRequest() {
	}
	
	/**
	 * Chains to (o, true) and then (o, true, true), so create and synched are both true.
	 */
	public IndexingRequest(Object o, String path) {
		this(o, true);
	}

	/**
	 * Passes synched as true; only the three-argument form or setSynchedRequest can make it false.
	 */
	public IndexingRequest(Object o, boolean create) {
		this(o, create, true);
	}
	
	public IndexingRequest(Object o, boolean create, boolean synched) {
		this.indexedObject = o;
		this.create = create;
		this.synchedRequest = synched;
	}
	
	public Object getIndexedObject() {
		return indexedObject;
	}

	public void setIndexedObject(Object indexedObject) {
		this.indexedObject = indexedObject;
	}

	public boolean isCreate() {
		return create;
	}

	public void setCreate(boolean create) {
		this.create = create;
	}

	public boolean isSynchedRequest() {
		return synchedRequest;
	}

	public void setSynchedRequest(boolean synchedRequest) {
		this.synchedRequest = synchedRequest;
	}

	public double getCpuLimit() {
		return cpuLimit;
	}

	public void setCpuLimit(double cpuLimit) {
		this.cpuLimit = cpuLimit;
	}

	public boolean isDoOptimization() {
		return doOptimization;
	}

	public void setDoOptimization(boolean doOptimization) {
		this.doOptimization = doOptimization;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public String getInitiator() {
		return initiator;
	}

	public void setInitiator(String initiator) {
		this.initiator = initiator;
	}

	public boolean isWaitIfIndexing() {
		return waitIfIndexing;
	}

	public void setWaitIfIndexing(boolean waitIfIndexing) {
		this.waitIfIndexing = waitIfIndexing;
	}

	public boolean isReIndex() {
		return reIndex;
	}

	public void setReIndex(boolean reindex) {
		this.reIndex = reindex;
	}
	
	public int getMinDocsToForceOptimization() {
		return minDocsToForceOptimization;
	}

	public void setMinDocsToForceOptimization(int minDocsToForceOptimization) {
		this.minDocsToForceOptimization = minDocsToForceOptimization;
	}

	public boolean isDoDelete() {
		return doDelete;
	}

	public void setDoDelete(boolean deleteDocs) {
		this.doDelete = deleteDocs;
	}

	public boolean isValidateData() {
		return validateData;
	}

	public void setValidateData(boolean validateData) {
		this.validateData = validateData;
	}

	public long getDataLastBlockId() {
		return dataLastBlockId;
	}

	public void setDataLastBlockId(long dataLastBlockId) {
		this.dataLastBlockId = dataLastBlockId;
	}
}
