/*
 * Turns one column of a LogRecord into an analysis value. The column index picks the raw field, an
 * optional regular expression pulls a substring out through chosen capture groups, and the result
 * may become a Long. Settings are copied in from an AnalyzerField by updateFromAnalyzerField. init
 * must then run so the pattern is compiled before getFieldValue is called; without init the raw
 * text is returned unchanged. init also switches every dimension field to numerical output, and
 * equality and hash code depend only on the column index.
 */
package zalmerio.eye.analytics.conf;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.data.log.LogRecord;

public class AnalyzerLogField{
	protected String key; 
	protected int logColumnIndex;
	protected String logColumnName;
	protected String regExp;
	/**
	 * Comma-separated capture group numbers, for example "2,1", tried in that order until one
	 * yields a non-empty value.
	 */
	protected String regExpMatcherGroups;
	/**
	 * When true the whole text must match the pattern; otherwise the first occurrence found
	 * anywhere in the text is used.
	 */
	protected boolean regExpDoMatch=false;
	protected String sep;
	protected String computationLogicId;
	protected List dimensionLogFields;
	protected AnalyzerFieldStatistics fieldStatistics[];
	/**
	 * When true, getFieldValue returns a Long for values that start with a digit and parse fully
	 * as a long.
	 */
	protected boolean getNumericalValue=false;
	/**
	 * Compiled form of regExp, built only by init; a regExp set afterwards has no effect until
	 * init runs again.
	 */
	protected Pattern p;
	protected static final Logger log=Logger.getLogger(AnalyzerLogField.class);
			
	public AnalyzerLogField() {
		super();		
	}
	
	public AnalyzerLogField(int logColumnIndex) {
		super();
		this.logColumnIndex = logColumnIndex;
	}	
	
	public AnalyzerLogField(int logColumnIndex, String logColumnName) {
		super();
		this.logColumnIndex = logColumnIndex;
		this.logColumnName = logColumnName;
	}

	public AnalyzerLogField(String key, int logColumnIndex,
			String logColumnName, String regExp, String sep,
			String computationLogicId, List dimensionLogFields,
			AnalyzerFieldStatistics[] fieldStatistics) {
		super();
		this.key = key;
		this.logColumnIndex = logColumnIndex;
		this.logColumnName = logColumnName;
		this.regExp = regExp;
		this.sep = sep;
		this.computationLogicId = computationLogicId;
		this.dimensionLogFields = dimensionLogFields;
		this.fieldStatistics = fieldStatistics;
	}
	
	/**
	 * Copies the pattern, group, match-mode, separator, logic and statistics settings from the
	 * given field, while column index, column name and dimension fields keep their values. A null
	 * field leaves everything unchanged.
	 */
	public void updateFromAnalyzerField(AnalyzerField field,HashMap fieldsMapping){		
		if (field!=null){
			setKey(field.getKey());				
			setRegExp(field.getRegExp());		
			setRegExpMatcherGroups(field.getRegExpMatcherGroups());
			setRegExpDoMatch(field.isRegExpDoMatch());
			setSep(field.getSep());
			setComputationLogicId(field.getComputationLogicId());			
			setFieldStatistics(field.getFieldStatistics());	
		}		
	}
	
	/**
	 * Two fields are equal whenever they read the same column, so fields with different patterns
	 * on one column count as the same entry in collections.
	 */
	@Override
	public boolean equals(Object obj) {
		if (super.equals(obj)) {
			return true;
		} else {
			if (obj instanceof AnalyzerLogField) {
				return ((AnalyzerLogField) obj).getLogColumnIndex() == getLogColumnIndex();
			} else {
				return false;
			}
		}
	}

	/**
	 * Derived from the column index alone, which keeps it consistent with equals.
	 */
	@Override
	public int hashCode() {
		return String.valueOf(getLogColumnIndex()).hashCode();
	}
	
	public void init(){
		if (regExp != null){
    		p = Pattern.compile(regExp);
    	}
		// getDimensionLogFields returns a fresh array holding the same field objects, so the flag
		// set here reaches the stored fields.
		AnalyzerLogField[] dimensionFields=getDimensionLogFields();
		if (dimensionFields != null)
		for (int i=0;i<dimensionFields.length;i++){
			dimensionFields[i].setGetNumericalValue(true);
		}
	}
	
	/**
	 * Returns null when the record has no value at the column, or when a pattern is set but does
	 * not match; otherwise it returns a String, or a Long for numerical fields.
	 */
	public Object getFieldValue(LogRecord record){
		Object o=record.getFieldAt(this.logColumnIndex);
		if (o!= null){
			String s=o.toString();
			String v=null;
			if (p != null){
				Matcher m=p.matcher(s);
				int[] groups=getMatcherGroups();
				// With no configured groups, defaults are used: group 0 when the pattern has no
				// capturing groups, else groups 1 to n.
				if (groups == null || groups.length == 0){
					groups=createDefaultMatcherGroups(m);
				}
				if (groups != null && groups.length > 0){
					if (isRegExpDoMatch()){
		    			if (m.matches()){
		    				// The first non-empty group wins. For example, groups [1,2] on a text
		    				// where group 1 did not take part yield group 2.
		    				for (int i=0;i<groups.length;i++){
		    					v=m.group(groups[i]);
		    					if (v != null && v.length()>0){
		    						break;
		    					}
		    				}
		    			}
		    			
		    		} else {
		    			if (m.find()){
		    				for (int i=0;i<groups.length;i++){
		    					v=m.group(groups[i]);
		    					if (v != null && v.length()>0){
		    						break;
		    					}
		    				}
		    			}		    			
		    		}
				}
			} else {
				v=s;				
			}	
			// "-" and empty values stay strings. A value such as "42" becomes Long 42, while
			// "42ms" fails to parse and is returned as the string.
			if (v != null && v.length()>0 && !v.equals("-")){
				if (isGetNumericalValue()){
					char c=v.charAt(0);
					if (Character.isDigit(c)){
						try{
							long vl=Long.parseLong(v);
							return new Long(vl);
						} catch(Exception e){}
						
					}	
				}
			}
			return v;
		}
		return null;
	}

	/**
	 * Parses regExpMatcherGroups, so "1,3" gives [1,3]. An entry that is not an integer is logged
	 * and left as -1, and null is returned when no groups are configured.
	 */
	protected int[] getMatcherGroups(){
		String matcherGroups=getRegExpMatcherGroups();
		if (matcherGroups != null){
			String groups[]=matcherGroups.split(",");
			int result[]=new int[groups.length];
			Arrays.fill(result, -1);
			for (int i=0;i<groups.length;i++){
				try{
					result[i]=Integer.parseInt(groups[i]);
				} catch (Exception e){
					log.error("Failed to parse find group "+groups[i],e);
				}				
			}
			return result;
		}
		return null;
	}
	
	/**
	 * A pattern with three capturing groups gives [1,2,3]; one with none gives [0], the whole
	 * match.
	 */
	protected int[] createDefaultMatcherGroups(Matcher m){
		if(m!=null){
			int groupCount=m.groupCount();
			if (groupCount==0){
				return new int[]{0};
			} else {
				int result[]=new int[groupCount];
				for (int i=0;i<result.length;i++){
					result[i]=i+1;
				}
				return result;
			}			
		}
		return null;
	}
	
	/**
	 * Linear search that returns the first dimension field whose key equals the given key. It
	 * returns null when the key is null, the list is missing or empty, or nothing matches.
	 */
	public AnalyzerLogField getDimensionLogFieldByKey(String key){
		if (dimensionLogFields != null && dimensionLogFields.size()>0 && key != null){
			AnalyzerLogField field=null;
			for (int i=0;i<dimensionLogFields.size();i++){
				field=(AnalyzerLogField) dimensionLogFields.get(i);
				if(field.getKey()!=null && field.getKey().equals(key)){
					return field;
				}
			}
		}
		return null;
	}	
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getLogColumnIndex() {
		return logColumnIndex;
	}

	public void setLogColumnIndex(int logColumnIndex) {
		this.logColumnIndex = logColumnIndex;
	}

	public String getLogColumnName() {
		return logColumnName;
	}

	public void setLogColumnName(String logColumnName) {
		this.logColumnName = logColumnName;
	}

	public AnalyzerFieldStatistics[] getFieldStatistics() {
		return fieldStatistics;
	}

	public void setFieldStatistics(AnalyzerFieldStatistics[] fieldStatistics) {
		this.fieldStatistics = fieldStatistics;
	}

	public AnalyzerLogField[] getDimensionLogFields() {	
		if (dimensionLogFields != null){
			return (AnalyzerLogField[]) dimensionLogFields.toArray(new AnalyzerLogField[dimensionLogFields.size()]);
		}
		return null;
	}

	public void setDimensionLogFields(List dimensionLogFields) {
		this.dimensionLogFields = dimensionLogFields;
	}

	public String getRegExp() {
		return regExp;
	}

	public void setRegExp(String regExp) {
		this.regExp = regExp;
	}
		
	public String getRegExpMatcherGroups() {
		return regExpMatcherGroups;
	}

	public void setRegExpMatcherGroups(String regExpMatcherGroups) {
		this.regExpMatcherGroups = regExpMatcherGroups;
	}

	public boolean isRegExpDoMatch() {
		return regExpDoMatch;
	}

	public void setRegExpDoMatch(boolean regExpDoMatch) {
		this.regExpDoMatch = regExpDoMatch;
	}

	public String getSep() {
		return sep;
	}

	public void setSep(String sep) {
		this.sep = sep;
	}

	public String getComputationLogicId() {
		return computationLogicId;
	}

	public void setComputationLogicId(String computationLogicId) {
		this.computationLogicId = computationLogicId;
	}

	public boolean isGetNumericalValue() {
		return getNumericalValue;
	}

	public void setGetNumericalValue(boolean getNumericalValue) {
		this.getNumericalValue = getNumericalValue;
	}

	
}
