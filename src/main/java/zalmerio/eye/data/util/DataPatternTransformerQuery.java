/*
 * Per-query context handed to data pattern transformers: source identity and times, masking and
 * storage flags, client options, and a column-keyed map of transformer values.
 * getDataTransformerValue translates a column through the pattern's real index map, obtained from
 * mergeIndexing, before the lookup, and caches that map in realIndexMap.
 */
package zalmerio.eye.data.util;

import java.util.HashMap;

import zalmerio.eye.data.source.DataReference;

public class DataPatternTransformerQuery {
	
	/**
	 * Masking is on unless a caller turns it off.
	 */
	protected boolean maskData = true;
	
	protected DataReference dataRef = null;
	protected Object source = null;
	protected HashMap<Integer, Object> dataTransformerValues;
	protected String sourceName = null;
	protected String sourceKey = null;
	protected boolean isStoreData = false;
	/**
	 * Both times default to -1 until a setter supplies a value.
	 */
	protected long sourceLastModified = -1;
	protected long sourceDate = -1;
	protected MergeIndexing mergeIndexing;
	
	protected String patternId = null;
	protected HashMap realIndexMap = null;
	
	protected ClientDataQueryInfo clientQueryInfo = null; 
	
	/**
	 * Returns null when no values map is set. When both mergeIndexing and patternId are set, the
	 * column is mapped first: if the real index map holds 2 to 5, a request for column 2 reads the
	 * value stored under 5. Columns missing from the map are read as given.
	 */
	public Object getDataTransformerValue(int col){
		
		if(dataTransformerValues != null){
			
			if(	((mergeIndexing != null ) && (patternId != null))){
				
				// The map is fetched once and cached, so a later change to patternId or
				// mergeIndexing keeps using the old map until setRealIndexMap replaces it.
				if(realIndexMap == null){
					realIndexMap = mergeIndexing.getPatternRealIndexInteger(patternId);
				}
				
				if(realIndexMap != null){
					
					Integer i = (Integer)realIndexMap.get(col);
					if(i != null)
						col = i.intValue();
				}
				
			}
			
			// Keys are boxed Integers, matching the map's key type.
			return dataTransformerValues.get(Integer.valueOf(col));
		}
		return null;
	}
	
	public boolean isMaskData() {
		return maskData;
	}
	public void setMaskData(boolean maskData) {
		this.maskData = maskData;
	}
	public DataReference getDataRef() {
		return dataRef;
	}
	public void setDataRef(DataReference dataRef) {
		this.dataRef = dataRef;
	}
	public Object getSource() {
		return source;
	}
	public void setSource(Object source) {
		this.source = source;
	}
	public HashMap<Integer, Object> getDataTransformerValues() {
		return dataTransformerValues;
	}
	public void setDataTransformerValues(
			HashMap<Integer, Object> dataTransformerValues) {
		this.dataTransformerValues = dataTransformerValues;
	}
	public String getSourceName() {
		return sourceName;
	}
	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}
	public String getSourceKey() {
		return sourceKey;
	}
	public void setSourceKey(String sourceKey) {
		this.sourceKey = sourceKey;
	}
	public boolean isStoreData() {
		return isStoreData;
	}
	public void setStoreData(boolean isStoreData) {
		this.isStoreData = isStoreData;
	}

	public long getSourceLastModified() {
		return sourceLastModified;
	}

	public void setSourceLastModified(long sourceLastModified) {
		this.sourceLastModified = sourceLastModified;
	}

	public long getSourceDate() {
		return sourceDate;
	}

	public void setSourceDate(long sourceDate) {
		this.sourceDate = sourceDate;
	}

	public MergeIndexing getMergeIndexing() {
		return mergeIndexing;
	}

	public void setMergeIndexing(MergeIndexing mergeIndexing) {
		this.mergeIndexing = mergeIndexing;
	}

	public String getPatternId() {
		return patternId;
	}

	public void setPatternId(String patternId) {
		this.patternId = patternId;
	}

	public HashMap getRealIndexMap() {
		return realIndexMap;
	}

	public void setRealIndexMap(HashMap realIndexMap) {
		this.realIndexMap = realIndexMap;
	}

	public ClientDataQueryInfo getClientQueryInfo() {
		return clientQueryInfo;
	}

	public void setClientQueryInfo(ClientDataQueryInfo clientQueryInfo) {
		this.clientQueryInfo = clientQueryInfo;
	}
}
