/*
 * Extends a save response with one result per store file, mapped by store file info ID. The map is
 * created on the first add. Until then, lookups and the map getter return null, and an ID with no
 * entry also returns null. A later add with the same ID replaces the earlier result.
 */
package zalmerio.eye.data.store.file;

import java.io.Serializable;
import java.util.HashMap;

import zalmerio.eye.data.store.file.StoreFileInfo.StoreFileInfoSaveResponse;

public class ExtraDataSaveResponse extends SaveResponse implements Serializable {

	private static final long serialVersionUID = -5321178588079301778L;
	
	/**
	 * Stays null until addStoreFileInfoSaveResponse runs, so code reading the getter must handle
	 * null rather than an empty map.
	 */
	protected HashMap<String, StoreFileInfoSaveResponse> storeFileInfosSaveResponses = null;
	
	public ExtraDataSaveResponse() {
		super();
	}
	
	public void addStoreFileInfoSaveResponse(String storeFileInfoId, StoreFileInfoSaveResponse storeFileInfoSaveResponse) {
		if (storeFileInfosSaveResponses == null) {
			storeFileInfosSaveResponses = new HashMap<String, StoreFileInfo.StoreFileInfoSaveResponse>();
		}
		
		storeFileInfosSaveResponses.put(storeFileInfoId, storeFileInfoSaveResponse);
	}
	
	public StoreFileInfoSaveResponse getStoreFileInfoSaveResponse(String storeFileInfoId) {
		if (storeFileInfosSaveResponses != null) {
			return storeFileInfosSaveResponses.get(storeFileInfoId);
		}
		
		return null;
	}

	/**
	 * @return the storeFileInfosSaveResponses
	 */
	public HashMap<String, StoreFileInfoSaveResponse> getStoreFileInfosSaveResponses() {
		return storeFileInfosSaveResponses;
	}

	/**
	 * @param storeFileInfosSaveResponses the storeFileInfosSaveResponses to set
	 */
	public void setStoreFileInfosSaveResponses(HashMap<String, StoreFileInfoSaveResponse> storeFileInfosSaveResponses) {
		this.storeFileInfosSaveResponses = storeFileInfosSaveResponses;
	}

}
