/*
 * Base for extractors that read one column value, collect its keys into an update result, and
 * rewrite a data pattern string from that result. A static registry maps a column type name to a
 * class name, and the factory builds instances by reflection through Configurator. init copies the
 * shared settings from a request. Subclasses supply extract, which yields the result, and
 * updatePattern, which applies it.
 */
package zalmerio.eye.data.util.records;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.util.Configurator;

public abstract class ColumnDataPatternExtractor {
	protected String columnType;
	protected String zalmerioDataPattern = null;
	protected String replaceString = null;
	protected Pattern pattern = null;
	/**
	 * -1 means no group was chosen; the subclasses shown then use group 0, the whole match.
	 */
	protected int patternColumnGroup = -1;
	
	/**
	 * Token inside the data pattern or the replace string that updatePattern replaces with the key
	 * list.
	 */
	public static final String PATTERN_DIFF_PLACEHOLDER = "XPLG_PATTERN_DIFF";
	protected static final Logger log = Logger.getLogger(ColumnDataPatternExtractor.class); 
	/**
	 * Column type name to fully qualified class name; only "json" is registered here.
	 */
	protected static HashMap<String, String> columnDataPatternExtractors = new HashMap<String, String>();
	static {
		columnDataPatternExtractors.put("json", "zalmerio.eye.data.util.records.JsonColumnDataPatternExtractor");
	}
	
	/**
	 * Returns null when the type is not registered or when the created object is not an extractor.
	 */
	public static ColumnDataPatternExtractor getColumnDataPatternExtractor(String columnType) {
		String clsName = columnDataPatternExtractors.get(columnType);
		if ( clsName != null ) {
			Object obj = Configurator.createInstance(clsName);
			if ( obj instanceof ColumnDataPatternExtractor ) {
				return (ColumnDataPatternExtractor)obj;
			}
		}

		return null;
	}
	
	/**
	 * A null request leaves every field at its default. Extra data is not read here; subclasses
	 * read their own options from it.
	 */
	public void init(ColumnDataPatternExtractorInitRequest initRequest) {
		if ( initRequest != null ) {
			setColumnType(initRequest.getColumnType());
			setZalmerioDataPattern(initRequest.getZalmerioDataPattern());
			setPattern(initRequest.getPattern());
			setReplaceString(initRequest.getReplaceString());
			setPatternColumnGroup(initRequest.getPatternColumnGroup());
		}
	}
	
	public abstract ColumnDataPatternUpdateResult extract(Object colData);
	public abstract String updatePattern(ColumnDataPatternUpdateResult columnPatternUpdateResult);
	
	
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

}
