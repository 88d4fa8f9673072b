package com.zalmerio.logcollection.data.writers;

import com.zalmerio.logcollection.locations.files.FileLocationInfo;

import java.util.HashMap;

/**
 * Input for writers: previous writer metadata, ids, a state and a free-form data map.
 */
public class WriterInfo {
	
	public static final int DEFAULT_STATE = 0;
	public static final int DURING_PACKAGE_FETCH_STATE = 1;
	
	protected HashMap writersMetaData;
	
	protected String caId;
	protected String chId;
	protected String pathPrefix;
	
	/**
	 * True by default, so update reads stored metadata unless turned off.
	 */
	protected boolean readMetaData = true;
	
	/**
	 * keeps the state of the receiving package
	 */
	protected int state;
	
	/**
	 * FileLocationInfo object specifying the location of the metadata
	 * file provided with the current data group
	 */
	protected FileLocationInfo metaDataLocationInfo = null;
	
	/**
	 * Accepts any key type, but lookups below take String keys.
	 */
	protected HashMap dataMap = new HashMap();
	
	/**
	 * Returns the previous metadata of the PacketWriters
	 */
	public HashMap getWritersMetaData() {
		return writersMetaData;
	}
	
	public WriterInfo() {
	}
	
	public WriterInfo(HashMap writersMetaData) {
		this.writersMetaData = writersMetaData;
	}
	
	
	public void setData(Object key, Object value) {
		dataMap.put(key, value);
	}
	
	public Object getDataByKey(String key) {
		return dataMap.get(key);
	}
	
	/**
	 * Returns null both for a missing key and for a non-String value.
	 */
	public String getProperty(String key) {
		Object o = dataMap.get(key);
		if (o instanceof String)
			return (String) o;
		return null;
	}
	
	public void setWritersMetaData(HashMap writersMetaData) {
		this.writersMetaData = writersMetaData;
	}
	/**
	 * @return the caId
	 */
	public String getCaId() {
		return caId;
	}
	/**
	 * @param caId the caId to set
	 */
	public void setCaId(String caId) {
		this.caId = caId;
	}
	/**
	 * @return the chId
	 */
	public String getChId() {
		return chId;
	}
	/**
	 * @param chId the chId to set
	 */
	public void setChId(String chId) {
		this.chId = chId;
	}

	/**
	 * @return the readMetaData
	 */
	public boolean isReadMetaData() {
		return readMetaData;
	}
	/**
	 * @param readMetaData the readMetaData to set
	 */
	public void setReadMetaData(boolean readMetaData) {
		this.readMetaData = readMetaData;
	}
	/**
	 * @return the state
	 */
	public int getState() {
		return state;
	}
	/**
	 * @param state the state to set
	 */
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * @return the metaDataLocationInfo
	 */
	public FileLocationInfo getMetaDataLocationInfo() {
		return metaDataLocationInfo;
	}
	/**
	 * @param metaDataLocationInfo the metaDataLocationInfo to set
	 */
	public void setMetaDataLocationInfo(FileLocationInfo metaDataLocationInfo) {
		this.metaDataLocationInfo = metaDataLocationInfo;
	}
	/**
	 * @return the pathPrefix
	 */
	public String getPathPrefix() {
		return pathPrefix;
	}
	/**
	 * @param pathPrefix the pathPrefix to set
	 */
	public void setPathPrefix(String pathPrefix) {
		this.pathPrefix = pathPrefix;
	}

	
}
