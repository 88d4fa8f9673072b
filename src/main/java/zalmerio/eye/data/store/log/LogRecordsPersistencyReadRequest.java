/*
 * Carries log-specific context for reading records: the shared LbmPersistencyInfo and a map from
 * compact source key to full source key. readVersion1 relies on isReadSourceKeys to decide whether
 * each record has a source-key byte.
 */
package zalmerio.eye.data.store.log;

import java.util.HashMap;

import zalmerio.eye.data.store.data.PersistableReadRequest;

public class LogRecordsPersistencyReadRequest extends PersistableReadRequest {
	
	
	protected LbmPersistencyInfo lbmPersistencyInfo;
	protected HashMap<Integer,String> sources = null;

	
	
	public LogRecordsPersistencyReadRequest(int version, long blockId, long currUid,
			long readTime) {
		super(version, blockId, currUid, readTime);
	}

	public LogRecordsPersistencyReadRequest(int version) {
		super(version);
	}

	public LbmPersistencyInfo getLbmPersistencyInfo() {
		return lbmPersistencyInfo;
	}

	public void setLbmPersistencyInfo(LbmPersistencyInfo lbmPersistencyInfo) {
		this.lbmPersistencyInfo = lbmPersistencyInfo;
	}

	/**
	 * Returns null when no map is set or when the key is absent.
	 */
	public String getSourceByKey(Integer key) {
		if (sources != null) {
			return sources.get(key);
		}
		return null;
	}

	/**
	 * True only for a non-null, non-empty map, so an empty map means no source-key bytes are
	 * expected in the stream.
	 */
	public boolean isReadSourceKeys() {
		return sources != null && sources.size() > 0;
	}

	public HashMap<Integer, String> getSources() {
		return sources;
	}

	public void setSources(HashMap<Integer, String> sources) {
		this.sources = sources;
	}
	
	
	
}
