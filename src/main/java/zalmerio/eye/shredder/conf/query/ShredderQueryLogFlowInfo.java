/*
 * Root flow node for a log, adding a map from source key to query info. addSourceInfo replaces any
 * existing info for the same source key, and getInfoBySource returns null for unknown sources.
 */
package zalmerio.eye.shredder.conf.query;

import java.util.HashMap;

public class ShredderQueryLogFlowInfo extends ShredderQueryFlowInfo {

	private static final long serialVersionUID = -5498745417764570700L;

	// maps a source key to its query info

	protected HashMap<String, ShredderQueryInfo> sourcesToInfos = new HashMap<>();

	public HashMap<String, ShredderQueryInfo> getSourcesToInfos() {
		return sourcesToInfos;
	}

	public void setSourcesToInfos(HashMap<String, ShredderQueryInfo> sourcesToInfos) {
		this.sourcesToInfos = sourcesToInfos;
	}

	public void addSourceInfo(String key, ShredderQueryInfo info){
		sourcesToInfos.put(key, info);
	}

	public ShredderQueryInfo getInfoBySource(String key){
		return sourcesToInfos.get(key);
	}
	
}
