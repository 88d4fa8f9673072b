package zalmerio.eye.data.store.file;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * 
 * 
 * A persistable object's implementing class may use this class to provide additional information
 * to the persistence handler when reading and persisting the data.<br/>
 * These additional parameters will later be available inside the object as well.
 * 
 *
 */
public class ZalmerioFileDataRequest {
	
	public static final int ACTION_NA=0;
	
	public static final int ACTION_RECONSTRUCT_DATA=1;
	public static final int ACTION_RECONSTRUCT_FBIS=2;
	
	/**
	 * Defaults to reconstructing data, not ACTION_NA. A new request therefore makes
	 * isReconstructData() true until setAction changes it.
	 */
	protected int action=ACTION_RECONSTRUCT_DATA;
	
	protected String objectId;
	/**
	 * Stays null until it is set. Callers must handle null as well as an empty set.
	 */
	protected HashSet<String> fbisToReconstruct;
	/**
	 * Created lazily by addExtraData, so getExtraData returns null until the first put. A later
	 * setExtraData replaces the whole map, including any entries already added.
	 */
	protected Map<String,Object> extraData=null;

    public ZalmerioFileDataRequest(String objectId) {
    	this.objectId=objectId;
    }
    
    public boolean isReconstructData() {
		return action==ACTION_RECONSTRUCT_DATA;
	}

	public boolean isReconstructFbis() {
		return action==ACTION_RECONSTRUCT_FBIS;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public HashSet<String> getFbisToReconstruct() {
		return fbisToReconstruct;
	}

	public void setFbisToReconstruct(HashSet<String> fbisToReconstruct) {
		this.fbisToReconstruct = fbisToReconstruct;
	}

	public Map<String, Object> getExtraData() {
		return extraData;
	}

	/**
	 * A repeated key overwrites the earlier value, as a HashMap put does.
	 */
	public void addExtraData(String key, Object val) {
		if(extraData==null) {
			extraData=new HashMap<String,Object>();
		}
		extraData.put(key, val);
	}
	
	public void setExtraData(Map<String, Object> extraData) {
		this.extraData = extraData;
	}
}
