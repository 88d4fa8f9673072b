/*
 * Carries the settings an extractor's init copies in, plus an untyped extra-data map for options
 * specific to one subclass, such as the JSON depth limit.
 */
package zalmerio.eye.data.util.records;

import java.util.HashMap;
import java.util.regex.Pattern;

public class ColumnDataPatternExtractorInitRequest {
	protected String columnType;
	protected String zalmerioDataPattern = null;
	protected String replaceString = null;
	protected Pattern pattern = null;
	protected int patternColumnGroup = -1;
	/**
	 * Stays null until the first addExtraData call creates it.
	 */
	protected HashMap extraData;

	public void addExtraData(Object key, Object value) {
		if ( extraData == null ) {
			extraData = new HashMap();
		}
		
		extraData.put(key, value);
	}
	
	/**
	 * Returns null both when no extra data was ever added and when the key is absent.
	 */
	public Object getExtraData(Object key) {
		if ( extraData != null ) {
			return extraData.get(key);
		}
		
		return null;
	}
	
	public String getColumnType() {
		return columnType;
	}

	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}

	public String getZalmerioDataPattern() {
		return zalmerioDataPattern;
	}

	public void setZalmerioDataPattern(String zalmerioDataPattern) {
		this.zalmerioDataPattern = zalmerioDataPattern;
	}

	public String getReplaceString() {
		return replaceString;
	}

	public void setReplaceString(String replaceString) {
		this.replaceString = replaceString;
	}

	public Pattern getPattern() {
		return pattern;
	}

	public void setPattern(Pattern pattern) {
		this.pattern = pattern;
	}

	public int getPatternColumnGroup() {
		return patternColumnGroup;
	}

	public void setPatternColumnGroup(int patternColumnGroup) {
		this.patternColumnGroup = patternColumnGroup;
	}

	public HashMap getExtraData() {
		return extraData;
	}

	/**
	 * Replaces the whole map; passing null makes every getExtraData lookup return null.
	 */
	public void setExtraData(HashMap extraData) {
		this.extraData = extraData;
	}

}
