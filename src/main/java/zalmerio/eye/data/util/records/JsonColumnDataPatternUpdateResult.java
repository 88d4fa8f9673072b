/*
 * Holds an ordered list of JSON key paths, with a set that mirrors it for duplicate checks. merge
 * adds another result's unseen keys in first-seen order, and getPatternDiff renders the list as
 * ";k1;k2".
 */
package zalmerio.eye.data.util.records;

import java.util.HashSet;
import java.util.List;

public class JsonColumnDataPatternUpdateResult extends ColumnDataPatternUpdateResult {
	
	protected List<String> keys;
	/**
	 * Must mirror keys; setKeys rebuilds it from the list.
	 */
	protected HashSet<String> keysSet;
	
	public JsonColumnDataPatternUpdateResult() {
		
	}
	
	public void merge(ColumnDataPatternUpdateResult result) {
		if ( result instanceof JsonColumnDataPatternUpdateResult ) {
			JsonColumnDataPatternUpdateResult jsonResult = (JsonColumnDataPatternUpdateResult)result;
			List<String> resultKeys = jsonResult.getKeys();
			if ( resultKeys != null && resultKeys.size() > 0 ) {
				if ( keys == null  || keys.size() == 0 ) {
					// When this result has no keys, it adopts the other result's list object
					// itself, so later addKey calls change that list too.
					setKeys(resultKeys);
					return;
				}
				
				for ( int i=0; i < resultKeys.size(); i++ ) {
					String resultKey = resultKeys.get(i);
					addKey(resultKey);
				}
			}
		}
	}
	
	/**
	 * For example, ["a","b->c"] gives ";a;b->c"; with no keys it gives null.
	 */
	public String getPatternDiff() {
		if ( keys != null && keys.size() > 0 ) {
			StringBuffer sb = new StringBuffer();
			for ( int i=0; i < keys.size(); i++ ) {
				sb.append(";");
				sb.append(keys.get(i));
			}
			
			return sb.toString();
		}
		
		return null;
	}
	
	/**
	 * Needs setKeys to have run first, because keys and keysSet start as null.
	 */
	public void addKey(String key) {
		if ( !keysSet.contains(key) ) {
			keysSet.add(key);
			keys.add(key);
		}
	}

	public List<String> getKeys() {
		return keys;
	}

	public void setKeys(List<String> keys) {
		this.keys = keys;
		this.keysSet = new HashSet<String>(keys);
	}

}
