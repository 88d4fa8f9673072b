package zalmerio.eye.data.store.file;

import java.util.HashMap;
import java.util.HashSet;

import zalmerio.eye.data.store.DataCommitFilter;

/**
 * 
 * 
 *	A {@link ZalmerioFileHandler} object is generally able to handle/support more than one 'instance' of data.
 *
 *	For a {@link ZalmerioDataFile} handler for example, the {@link #initCurrentMainFile} attribute 
 *	controls whether or not the handle will load the current main log file.
 *	
 *
 */
public class ZalmerioFileHandlerInitRequest {
	
	protected boolean initCurrentMainFile=false;
	protected boolean loadLastPersistableFromTempFile=false;
	
	/**
	 * -1 is the initial value and means no span has been set.
	 */
	protected long maxBlockTimeSpan=-1;
	
	protected HashSet<String> handlerKeys;
	
	protected boolean allowLazyLoadingOfExtraData=false;
	
	//TODO: this commit filter e.g. should be used in any class that extending ZalmerioDataFileHandler:
	protected DataCommitFilter dataCommitFilter=null;
	
	/**
	 * The map is raw and untyped. It is created lazily on the first setExtraData, so
	 * getExtraDetails can return null.
	 */
	protected HashMap extraDetails=null;
	
	
	
	/**
	 * Returns null both when no map exists yet and when the key is absent, so the two cases cannot
	 * be told apart.
	 */
	public Object getExtraData(String key) {
		return (extraDetails==null ? null : extraDetails.get(key));
	}
		
	
	/**
	 * Creates the map on first use. A repeated key replaces the earlier value.
	 */
	public void setExtraData(String key, Object value) {
		if(extraDetails==null)extraDetails=new HashMap();
		extraDetails.put(key, value);
	}
	
	
	public boolean isInitCurrentMainFile() {
		return initCurrentMainFile;
	}
	
	
	public void setInitCurrentMainFile(boolean initCurrentMainFile) {
		this.initCurrentMainFile = initCurrentMainFile;
	}
	
	
	public boolean isLoadLastPersistableFromTempFile() {
		return loadLastPersistableFromTempFile;
	}
	
	
	public void setLoadLastPersistableFromTempFile(boolean loadLastPersistableFromTempFile) {
		this.loadLastPersistableFromTempFile = loadLastPersistableFromTempFile;
	}
	
	
	public long getMaxBlockTimeSpan() {
		return maxBlockTimeSpan;
	}


	public void setMaxBlockTimeSpan(long maxBlockTimeSpan) {
		this.maxBlockTimeSpan = maxBlockTimeSpan;
	}


	public HashSet<String> getHandlerKeys() {
		return handlerKeys;
	}


	public void setHandlerKeys(HashSet<String> handlerKeys) {
		this.handlerKeys = handlerKeys;
	}
	
	
	public boolean isAllowLazyLoadingOfExtraData() {
		return allowLazyLoadingOfExtraData;
	}

	
	public void setAllowLazyLoadingOfExtraData(boolean allowLazyLoadingOfExtraData) {
		this.allowLazyLoadingOfExtraData = allowLazyLoadingOfExtraData;
	}


	public DataCommitFilter getDataCommitFilter() {
		return dataCommitFilter;
	}


	public void setDataCommitFilter(DataCommitFilter dataCommitFilter) {
		this.dataCommitFilter = dataCommitFilter;
	}


	public HashMap getExtraDetails() {
		return extraDetails;
	}


	/**
	 * Replaces the whole map, discarding anything stored through setExtraData.
	 */
	public void setExtraDetails(HashMap extraDetails) {
		this.extraDetails = extraDetails;
	}
}
