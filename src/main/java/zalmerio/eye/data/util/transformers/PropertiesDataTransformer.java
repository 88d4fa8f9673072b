/*
 * Splits a text field of a data row into key/value pairs and copies chosen values into consecutive
 * columns of the same row. transformDataPattern reads the text at refIndex and parses it one of
 * three ways: a character-set tokenizer, a regex split, or a whitespace scanner when propSep is
 * "space". It fills one column per PropertyColumnInfo starting at columnIndex, then writes back
 * the leftover text. keysToInfo maps keys to columns and is rebuilt when keys or ignoreCase
 * change. columnIndex must be set before the keys, because each column's target index is fixed
 * when the keys are set.
 */
package zalmerio.eye.data.util.transformers;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class PropertiesDataTransformer extends DataPatternTransformer {

	public static final String PROPERTY_COLUMN_ELE = "PropertyColumn";
	
	public static final String KEY_ATT = "key";
	
	public static final String COL_INDEX_ATT = "colIndex";
	public static final String REF_INDEX_ATT = "refIndex";
	public static final String PROP_SEP_ATT = "propSep";
	public static final String KEYS_SEP_ATT = "keysSep";
	
	public static final String TRIM_CHARS_ATT = "trimCHars";
	
	public static final String IGNORE_CASE_ATT = "ignoreCase";
	public static final String DYNAMIC_ATT = "dynamic";
	
	public static final String REMOVE_PROPERTIES_DATA_ATT = "removePropertiesData";
	
	/**
	 * Each character is a separate pair delimiter for StringTokenizer, unless setPropSep sees
	 * "space" or a bracketed regex, which switch parsing to pat.
	 */
	protected String propSep = ",&;";
	/**
	 * Any one of these characters ends a key; the helper tries them in this order and takes the
	 * first found past position 0 of a pair.
	 */
	protected String keysSep = "=:";
	/**
	 * Column holding the raw text; -1 disables the transform.
	 */
	protected int refIndex = -1;
	/**
	 * First output column; column i of columnsInfo writes to columnIndex+i, and -1 disables the
	 * transform.
	 */
	protected int columnIndex = -1; 
	protected PropertyColumnInfo[] columnsInfo = new PropertyColumnInfo[0];
	protected boolean ignoreCase = true;
	/**
	 * pat and isSpaceSep are set only by setPropSep; isSpaceSep selects the whitespace scanner.
	 */
	protected Pattern pat = null;
	protected boolean isSpaceSep = false;
	
	/**
	 * Read once per instance from the global configuration, true when unset; the XML attribute can
	 * override it.
	 */
	protected boolean removePropertiesData = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("pattern.properties.removePropertiesData", true);  
	
	/**
	 * Key (lowercased when ignoreCase) to its column; keys found here go to columns and are kept
	 * out of the leftover text.
	 */
	protected HashMap keysToInfo = new HashMap();
	
	protected boolean dynamic = false;

	/**
	 * Characters stripped from both ends of values by getTrimValue; null keeps values unchanged.
	 */
	protected String trimChars = null;
		
	protected boolean addExtraPropertiesCol = false;
	
	public PropertiesDataTransformer() {
	
	}
	
	/**
	 * The indexes are assigned before setKeys, which fixes each column's target as columnIndex+i.
	 */
	public PropertiesDataTransformer(int refIndex, int columnIndex, String[] keys) { 
		this.refIndex = refIndex;
		this.columnIndex = columnIndex;
		setKeys(keys);
	}

	public PropertiesDataTransformer(int refIndex, int columnIndex, String[] keys, String propSep, String keysSep) {
		this(refIndex, columnIndex, keys);
		setPropSep(propSep);
		setKeysSep(keysSep);
	}


	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		setColumnIndex(XMLUtil.getAttribute(elem, COL_INDEX_ATT, -1));
		setRefIndex(XMLUtil.getAttribute(elem, REF_INDEX_ATT, -1));
		setPropSep(XMLUtil.getAttribute(elem, PROP_SEP_ATT, ",&;"));
		setKeysSep(XMLUtil.getAttribute(elem, KEYS_SEP_ATT, "=:"));
		// Runs after setPropSep so that in "space" mode the double quote it installs is the
		// fallback when the attribute is absent.
		setTrimChars(XMLUtil.getAttribute(elem, TRIM_CHARS_ATT, getTrimChars()));
		
		setIgnoreCase(XMLUtil.getAttribute(elem, IGNORE_CASE_ATT, true));
		
		setDynamic(XMLUtil.getAttribute(elem, DYNAMIC_ATT, false));
		setRemovePropertiesData(XMLUtil.getAttribute(elem, REMOVE_PROPERTIES_DATA_ATT, removePropertiesData));
		
		// Columns come last: their targets use the columnIndex read above, and keysToInfo is built
		// with the final ignoreCase.
		setColumnsConfiguration(elem);
	}

	protected void setColumnsConfiguration(Element elem) {		
		List list = XMLUtil.getChildsElementsByTagName(elem, PROPERTY_COLUMN_ELE);	
		if(list != null) {
			columnsInfo = new PropertyColumnInfo[list.size()];
			for(int i =0; i < list.size(); i ++) {
				Element e = (Element)list.get(i);
				columnsInfo[i] = createColumnsConfiguration(e);
				// With columnIndex 5, the third PropertyColumn child gets target 7.
				columnsInfo[i].refIndex = columnIndex +i; 
			}
			updateKeysToInfo();
		} else {
			columnsInfo = new PropertyColumnInfo[0];
		}
	}	
	
	protected PropertyColumnInfo createColumnsConfiguration(Element e) {
		return createColumnsConfiguration(e.getAttribute(KEY_ATT));
	}
	
	protected PropertyColumnInfo createColumnsConfiguration(String key) {
		PropertyColumnInfo result = new PropertyColumnInfo();
		result.initFromKey(key);
		return result;
	}
		
	/**
	 * Writes the same attributes setConfiguration reads, plus one PropertyColumn child per column
	 * with its keys joined by '|', so the element can be read back.
	 */
	public Element getConfiguration(org.w3c.dom.Document doc) {		
		Element e = super.getConfiguration(doc);
		
		e.setAttribute(COL_INDEX_ATT, String.valueOf(getColumnIndex()));
		e.setAttribute(REF_INDEX_ATT, String.valueOf(getRefIndex()));
		e.setAttribute(PROP_SEP_ATT, getPropSep());
		e.setAttribute(KEYS_SEP_ATT, getKeysSep());
		
		if(getTrimChars() != null) 
			e.setAttribute(TRIM_CHARS_ATT, getTrimChars()); 
		
		e.setAttribute(IGNORE_CASE_ATT, String.valueOf(isIgnoreCase()));
		e.setAttribute(DYNAMIC_ATT, String.valueOf(isDynamic()));
		e.setAttribute(REMOVE_PROPERTIES_DATA_ATT, String.valueOf(isRemovePropertiesData()));
		
		updateColumnsConfiguration(doc, e);
		
		return e;
	}

	protected void updateColumnsConfiguration(org.w3c.dom.Document doc, Element e) {
		if(columnsInfo != null) {
			for(int i = 0; i < columnsInfo.length; i ++) {
				Element elem = doc.createElement(PROPERTY_COLUMN_ELE);
				elem.setAttribute(KEY_ATT, columnsInfo[i].getFormatKey());
				e.appendChild(elem);
			}			
		}
	}
		
	public Object[] transformDataPattern(Object[] data) {	
		if(refIndex == -1 || columnIndex == -1 || columnsInfo == null)
			return data;
		
		// The raw value must be a String or null; null leaves the row untouched.
		String dataValue = (String)data[refIndex];
		if(dataValue != null) {
			Properties prop = null;			
			
			// When removing properties data, the buffer collects only pairs whose key has no
			// column, and it replaces the raw text.
			StringBuffer buffer = isRemovePropertiesData() ? new StringBuffer() : null;
			
			
			// The scanner writes matched values straight into data, so prop stays null and the
			// loop below only turns missing values into "".
			if(pat != null && isSpaceSep) {				
				addPropertiesFromString(dataValue, data, pat, keysSep, buffer, "\n");
			} else { 
				prop = new Properties();
				if(pat != null) {				
					addPropertiesFromString(dataValue, prop, pat, keysSep, ignoreCase, buffer);
				} else {
					addPropertiesFromString(dataValue, prop, propSep, keysSep, ignoreCase, buffer);
				}
			}
			
			if(buffer != null) {
				// Leftover pairs become the new text, e.g. "a=1,x=2" with only column "a" leaves
				// "x=2".
				dataValue = buffer.toString().trim();
			}
			
			// Unfound keys get "" rather than null, so every property column is filled.
			for(int i = 0; i < columnsInfo.length; i ++) {
				if(prop != null) 
					data[columnIndex+i] = columnsInfo[i].getDataFromProp(prop);
				if(data[columnIndex+i] == null) 
					data[columnIndex+i] = "";				
			}

			// Only the tokenizer mode leaves delimiters in the text; each delimiter character
			// becomes a newline.
			if(pat == null) {
				char[] chars = propSep.toCharArray();
				for(int i=0; i < chars.length; i++) {
					dataValue = ZalmerioUtil.replaceAll(dataValue, String.valueOf(chars[i]), "\n");
				}
			}
			
			// When source and first column coincide, the text goes back to refIndex; otherwise it
			// goes to the slot just after the last property column.
			if(refIndex == columnIndex) {
				data[refIndex] = dataValue;
			} else {
				data[columnIndex+columnsInfo.length] = dataValue;
			}
		}

		return data;
	}
	
	public void addPropertiesFromString(String propData, Properties prop, Pattern separator, String keySep, boolean lowerCase, StringBuffer buffer) {
		if(propData == null) return;

		char[] chars = keySep.toCharArray();

		// Each regex match is dropped, and each piece between matches is parsed as one pair.
		String[] tokens = separator.split(propData);
		for (int i = 0; i < tokens.length; i++) {
			String str = tokens[i];
			addPropertiesFromString(str, prop, chars, lowerCase, buffer, "\n");
		}
	}

	
	public void addPropertiesFromString(String propData, Properties prop, String separator, String keySep, boolean lowerCase, StringBuffer buffer) {
		if(propData == null) return;

		char[] chars = keySep.toCharArray();

		// StringTokenizer treats every character of separator as a delimiter and skips empty
		// tokens.
		StringTokenizer tokens = new StringTokenizer(propData, separator);
		while(tokens.hasMoreTokens()) {
			String str = tokens.nextToken();
			addPropertiesFromString(str, prop, chars, lowerCase, buffer, "\n");
		}
	}

	private void addPropertiesFromString(String str, Properties prop, char[] chars, boolean lowerCase, StringBuffer buffer, String separator) {
		int index = -1;

		// For "a:b=c" with keySep "=:", '=' is found at 3 first, so the key is "a:b" and the value
		// "c".
		for(int i = 0; i < chars.length; i++) {
			index = str.indexOf(chars[i]);
			if(index > 0) break;
		}

		// A pair with no separator, or with only a leading one, is dropped from both prop and
		// buffer.
		if(index > 0) {
			String key = str.substring(0, index);
			key = key.trim();

			if(lowerCase) {
				key = key.toLowerCase();
			}

			// The key is trimmed and lowercased as requested; the value keeps its spaces.
			String value = str.substring(index+1);
			prop.setProperty(key, value);        

			// The buffer keeps the original pair text, not the normalised key.
			if(buffer != null && !keysToInfo.containsKey(key)) {
				if(buffer.length() > 0) buffer.append(separator);
				buffer.append(str);
			} 
		}		
	}

	/**
	 * Counts the property columns, plus one for the leftover text when addExtraPropertiesCol is
	 * set.
	 */
	public int getExtraColumns() {
		if(addExtraPropertiesCol) {
			return columnsInfo.length+1;
		} else {
			return columnsInfo.length;
		}
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	public String getKeysSep() {
		return keysSep;
	}

	public void setKeysSep(String keysSep) {
		this.keysSep = keysSep;
	}

	
	public String getPropSep() {
		return propSep;
	}

	public void setPropSep(String propSep) {
		this.propSep = propSep;
		
		// In "space" mode pairs are space-separated and quoted values are unwrapped by the
		// double-quote trim.
		if(propSep != null && propSep.equalsIgnoreCase("space")) {
			pat = Pattern.compile("(\\s+)\\S+=");			
			isSpaceSep = true;
			trimChars = "\"";
		} else if(propSep != null && propSep.length() > 2 && propSep.startsWith("[") && propSep.endsWith("]")) {
			pat = Pattern.compile(propSep.substring(1, propSep.length()-1));
		}  
	}

	public int getRefIndex() {
		return refIndex;
	}

	public void setRefIndex(int refIndex) {
		this.refIndex = refIndex;
	}

	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	public void setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;		
		updateKeysToInfo();
	}
	
	/**
	 * An empty columnsInfo leaves the map unchanged rather than clearing it.
	 */
	protected void updateKeysToInfo() {
		if(columnsInfo != null && columnsInfo.length > 0) {
			
			keysToInfo.clear();
			
			for(int i = 0; i < columnsInfo.length; i ++) {
				if(columnsInfo[i].keys != null) {
					for(int j = 0; j < columnsInfo[i].keys.length; j ++) {					
						String key = columnsInfo[i].keys[j];
						
						if(ignoreCase)
							key = key.toLowerCase();
						
						keysToInfo.put(key, columnsInfo[i]);
					}
				}
			}
		}
	}
	
	public String[] getKeys() {
		String[] keys = new String[columnsInfo.length];
		for(int i =0; i < keys.length; i ++) {
			keys[i] = columnsInfo[i].getFormatKey();
		}
		return keys;
	}
	
	public void setKeys(String[] keys) {
		columnsInfo = new PropertyColumnInfo[keys == null ? 0 : keys.length];
		for(int i=0; i < columnsInfo.length; i ++) {
			columnsInfo[i] = createColumnsConfiguration(keys[i]);
			columnsInfo[i].refIndex = columnIndex + i;
		}
		updateKeysToInfo();
	}
	
	/**
	 * One output column, filled from the first of several alternative keys that has a value.
	 */
	public class PropertyColumnInfo {
		protected String[] keys;
		
		protected int refIndex = -1;
		
		public void initFromKey(String key) {
			// "host|server" gives two alternatives, tried left to right.
			keys = key.split("\\|");
		}
		
		public String getFormatKey() {
			if(keys == null) return "";
			
			StringBuffer buffer = new StringBuffer();
			for(int i = 0; i < keys.length; i ++) {
				if(i > 0) {
					buffer.append("|");
				}
				buffer.append(keys[i]);
			}
			return buffer.toString();
		}
				
		/**
		 * Returns the first non-empty value; if none, it returns the last lookup's result, null or
		 * "".
		 */
		public Object getDataFromProp(Properties prop) {
			if(keys == null) return null;
			Object result = null;
			
			for(int i  = 0; i < keys.length; i ++) {
				result = getDataFromProp(prop, keys[i]);
				if(!isValueEmpty(result)) {
					return result;
				}
			}
			return result;
		}
		
		protected boolean isValueEmpty(Object obj) {
			return obj == null || obj.toString().length() == 0;
		}
		
		public Object getDataFromProp(Properties prop, String key) {			
			// Uses the enclosing ignoreCase, matching how keys were stored in prop.
			String result = prop.getProperty(ignoreCase ? key.toLowerCase() : key);			
			if(result != null && result.length() > 0) {
				result = getTrimValue(result);
			}
			
			return result;
		}
	}
	
	// Scans whitespace-separated key/value pairs, writing known keys straight into their columns
	// and collecting the remaining pairs into the buffer.
	public void addPropertiesFromString(String propData, Object[] data, Pattern separatorPat, String keySep, StringBuffer buffer, String separator) {
		if(propData == null) return;
		
		char[] chars = keySep.toCharArray();		
		
		// Key, value and tmp are half-open ranges into propData, -1 when empty; tmp holds the
		// current word until a key character or space decides its role.
		int startKeyIndex = -1;
		int endKeyIndex = -1;
		int startValueIndex = -1;
		int endValueIndex = -1;
		int startTmpIndex = -1;
		int endTmpIndex = -1;
		
		// afterSpace is true while the scan is not inside a value; lastSpace marks the previous
		// character as whitespace.
		boolean afterSpace = true;
		boolean lastSpace = false;
				
		for(int i = 0; i < propData.length(); i ++) {
			char c = propData.charAt(i);
			
			boolean isKeyChar = false;
			for(int j = 0; j < chars.length; j ++) {
				if(c == chars[j]) {
					isKeyChar = true;					
				}
			}
									
			// A key character ends the previous pair, if any, and turns the word before it into
			// the next key.
			if(isKeyChar) {				
				if(startKeyIndex >= 0 && endKeyIndex > startKeyIndex) {
					String key = propData.substring(startKeyIndex, endKeyIndex);
					key = ignoreCase ? key.toLowerCase() : key;
					
					PropertyColumnInfo info = (PropertyColumnInfo)keysToInfo.get(key);
					if(info != null && info.refIndex >= 0) {
						String value = startValueIndex >=0 ? propData.substring(startValueIndex, endValueIndex) : "";
						value = getTrimValue(value);
						
						data[info.refIndex] = value;
					} else if (buffer != null){ 
						if(buffer.length() > 0) buffer.append(separator);
						String value = startValueIndex >=0 ? propData.substring(startValueIndex, endValueIndex) : "";
						value = getTrimValue(value);
						
						buffer.append(key + "=" + value);
					} 
					startKeyIndex = -1;
					endKeyIndex = -1;
					startValueIndex = -1;
					endValueIndex = -1;					
				}
				
				// For "a=x y b=2", reaching the second '=' gives tmp " b", which becomes the key
				// "b", and the pending "x y" is stored as a's value.
				String tmp = startTmpIndex == -1 ? "" : propData.substring(startTmpIndex, endTmpIndex).trim();
				
				if(tmp.length() > 0) {				
					startKeyIndex = startKeyIndex == -1 ? startTmpIndex : startKeyIndex;
					endKeyIndex = endTmpIndex;
					// The key range can begin on the space that ended the previous value, so
					// leading spaces and tabs are skipped.
					for(int j = startKeyIndex; j < endKeyIndex; j ++) {
						char c1 = propData.charAt(j);
						if(!(c1 == ' ' || c1 == '\t')) {
							break;
						} 
						startKeyIndex ++;
					}
					
					startTmpIndex = -1;
					endTmpIndex = -1;
					
					afterSpace = false;
					
					continue;
				}
			} 
			
			// A word after a key character extends the value directly; a word after whitespace is
			// held in tmp, because it may turn out to be the next key.
			if(!(c == ' ' || c== '\t')) {
				lastSpace = false;				
				if(afterSpace) {										
					if(startTmpIndex == -1) startTmpIndex = i;
					endTmpIndex = i+1;					
				} else {
					if(startValueIndex == -1) startValueIndex= i;
					endValueIndex = i+1;
				}
			} else {
				// The first space after a held word shows it was part of a value, so the value is
				// extended over it.
				if(afterSpace && !lastSpace) {
					startValueIndex = startValueIndex == -1 ? startTmpIndex : startValueIndex;
					endValueIndex = endTmpIndex;
					
					startTmpIndex = -1;
					endTmpIndex = -1;
				}
				afterSpace = true;
				if(startTmpIndex == -1) startTmpIndex= i;
				endTmpIndex = i+1;
				
				lastSpace = true;
			}						
		}
		
		// At the end, any held word belongs to the last value, since no key character follows it.
		if(startTmpIndex >= 0) {
			startValueIndex = startValueIndex == -1 ? startTmpIndex : startValueIndex;
			endValueIndex = endTmpIndex;
			
			startTmpIndex = -1;
			endTmpIndex = -1;
		}
		
		// The last pair has no following key character, so it is emitted here with the same rules
		// as above.
		if(startKeyIndex >= 0) {
			String key = propData.substring(startKeyIndex, endKeyIndex);
			key = ignoreCase ? key.toLowerCase() : key;
			
			PropertyColumnInfo info = (PropertyColumnInfo)keysToInfo.get(key);
			if(info != null && info.refIndex >= 0) {
				String value = startValueIndex >=0 ? propData.substring(startValueIndex, endValueIndex) : "";
				value = getTrimValue(value);
				
				data[info.refIndex] = value;
			} else if (buffer != null){ 
				if(buffer.length() > 0) buffer.append(separator);
				String value = startValueIndex >=0 ? propData.substring(startValueIndex, endValueIndex) : "";
				value = getTrimValue(value);
				
				buffer.append(key + "=" + value);
			} 
		}
	}

	public boolean isRemovePropertiesData() {
		return removePropertiesData;
	}

	public void setRemovePropertiesData(boolean removePropertiesData) {
		this.removePropertiesData = removePropertiesData;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}
	
	/**
	 * Updates to the data pattern are allowed exactly when dynamic is set.
	 */
	public boolean isAllowDataPatternUpdate() {
		return dynamic;
	}
	
	/**
	 * With trimChars "\"", "\"x y\"" becomes "x y" and "\"\"" becomes ""; if nothing is trimmed,
	 * the same instance is returned.
	 */
	protected String getTrimValue(String value) {  
		String result = value;

		if(trimChars != null && trimChars.length() > 0 && value != null && value.length() > 0) {
			char[] chars = trimChars.toCharArray();
			
			int startIndex = 0;
			int len = value.length();
			for(int j = 0; j < len; j ++) {
				char c = value.charAt(j);
				boolean found = false;
				for(int i = 0; i < chars.length; i ++) {
					if(c == chars[i]) {
						found = true;
						break;
					}
				}
				
				if(!found)
					break;
				
				startIndex = j+1;
			}
			
			int endIndex = len;
			for(int j = len-1; j >= 0; j --) {
				char c = value.charAt(j);
				boolean found = false;
				for(int i = 0; i < chars.length; i ++) {
					if(c == chars[i]) {
						found = true;
						break;
					}
				}
				
				if(!found)
					break;
				
				endIndex = j;
			}
			
			if(startIndex > 0 || endIndex < len) {
				result = startIndex < endIndex ? value.substring(startIndex, endIndex) : "";
			}
		}
		
		return result;		
	}

	public String getTrimChars() {
		return trimChars;
	}

	public void setTrimChars(String trimChars) {
		this.trimChars = trimChars;
	}

	public boolean isAddExtraPropertiesCol() {
		return addExtraPropertiesCol;
	}

	public void setAddExtraPropertiesCol(boolean addExtraPropertiesCol) {
		this.addExtraPropertiesCol = addExtraPropertiesCol;
	}		
}
