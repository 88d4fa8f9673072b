/*
 * Parses a JSON string column, flattens its object keys into paths joined by "->", and splices the
 * key list into a data pattern. extract returns a result only when the value parses to a JSON
 * object with at least one key; parse failures are logged and yield null. updatePattern takes the
 * result's ";"-separated diff. When a regex, a data pattern and a replace string are all set, it
 * rewrites the pattern by regex replacement. Otherwise it substitutes the diff for the placeholder
 * directly. A depth taken from init's extra data limits how far nested objects are descended.
 */
package zalmerio.eye.data.util.records;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.config.Configuration;
import zalmerio.eye.util.ZalmerioUtil;

public class JsonColumnDataPatternExtractor extends ColumnDataPatternExtractor {

	protected boolean ignoreCase = true;
	protected JSONParser jsonParser;
	/**
	 * -1 means no limit. At the limit, a nested object is listed as one key instead of being
	 * descended.
	 */
	protected int maxJsonTreeDepth = -1;
	/**
	 * When false, updatePattern drops the diff's leading ";".
	 */
	protected boolean hasKeys = true;
	
	public static final String MAX_JSON_DEPTH_PROP_NAME = "MAX_JSON_TREE_DEPTH";
	
	public JsonColumnDataPatternExtractor() {
		jsonParser = new JSONParser();
	}
	
	public void init(ColumnDataPatternExtractorInitRequest initRequest) {
		super.init(initRequest);

		if ( initRequest != null ) {
			Object maxJsonTreeDepthObj = initRequest.getExtraData(MAX_JSON_DEPTH_PROP_NAME);
			if ( maxJsonTreeDepthObj instanceof String ) {
				// Only string values are parsed, and a non-numeric string makes init throw
				// NumberFormatException.
				maxJsonTreeDepth = Integer.parseInt((String)maxJsonTreeDepthObj);
			}
		}
	}
	
	public ColumnDataPatternUpdateResult extract(Object colData) {
		JsonColumnDataPatternUpdateResult result = null;
		
		// A null, non-string or empty value, a value that is not a JSON object, or an object with
		// no keys yields null.
		if ( (colData instanceof String) && ((String)colData).length() > 0 ) {
			try {
				String str = (String)colData;
				Object obj = jsonParser.parse(str);
				if ( obj instanceof JSONObject ) {
					JSONObject jsonObj = (JSONObject)obj;
					List<String> jsonKeys = getJsonKeys(jsonObj);
					if ( jsonKeys != null && jsonKeys.size() > 0 ) {
						result = new JsonColumnDataPatternUpdateResult();
						result.setKeys(jsonKeys);
					}
				}
			} catch (Exception e) {
				log.error("Failed to parse json string " + colData, e);
			}
		}

		return result;
	}
	
	public String updatePattern(ColumnDataPatternUpdateResult columnPatternUpdateResult) {
		if ( columnPatternUpdateResult == null ) {
			return null;
		}

		String patternDiff = columnPatternUpdateResult.getPatternDiff();
		if ( patternDiff == null || patternDiff.length() == 0 ) {
			return null;
		}

		// For example, ";a;b" becomes "a;b" when hasKeys is false.
		if ( !isHasKeys() && patternDiff.startsWith(";")) {
			patternDiff = patternDiff.substring(1);
		}
		
		String newPattern = getZalmerioDataPattern();
		Pattern p = getPattern();
		String replaceStr = getReplaceString();
		
		if ( p != null && newPattern != null && replaceStr != null ) {
			Matcher m = p.matcher(newPattern);
			// The regex must match the entire data pattern; if it does not, the data pattern is
			// returned unchanged.
			if ( m.matches() ) {
				// If the chosen group holds no comma, a comma is put before the diff: with hasKeys
				// false, ";a;b" becomes ",a;b".
				String jsonColSuffix = m.group(getPatternColumnGroup() == -1 ? 0 : getPatternColumnGroup());
				if ( jsonColSuffix != null && jsonColSuffix.indexOf(",") == -1 ) {
					patternDiff = "," + patternDiff;
				}
				
				// quoteReplacement keeps any "$" or "\" in a key literal when m.replaceAll later
				// treats replaceStr as a replacement template.
				replaceStr = ZalmerioUtil.replaceAll(replaceStr, PATTERN_DIFF_PLACEHOLDER, Matcher.quoteReplacement(patternDiff));
				try {
					// The replacement string is applied as a regex replacement; on a failure the
					// method returns null.
					newPattern = m.replaceAll(replaceStr);
				} catch( Exception e ) {
					// The failure is logged only when pattern.json.printToLog is true; null is
					// returned either way.
					if ( Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("pattern.json.printToLog", false) ) {
						log.error("Could not replaceAll in updatePattern, replaceStr = " + replaceStr, e);
					}
					return null;
				}				
			}			
		} else if ( newPattern != null ) {
			// Without a regex, the placeholder in the data pattern is replaced directly and no
			// comma is added. A null data pattern returns null.
			newPattern = ZalmerioUtil.replaceAll(newPattern, PATTERN_DIFF_PLACEHOLDER, patternDiff);
		}
		
		return newPattern;
	}
	
	/**
	 * Starts at level 1 with no parent, so top-level keys carry no prefix.
	 */
	public List<String> getJsonKeys(JSONObject jsonObj) {
		ArrayList<String> keys = new ArrayList<String>();
		
		getJsonKeys(jsonObj, null, keys, 1);
		
		return keys;
	}
	/**
	 * Recursion adds leaf paths in the object's own entry iteration order. For
	 * {"a":{"b":1},"c":{}}, no limit gives "a->b" and "c". A limit of 1 gives "a" and "c", since
	 * level 1 is not below 1.
	 */
	protected void getJsonKeys(JSONObject jsonObj, String parentKey, ArrayList<String> keys, int level) {
		Iterator<Map.Entry<String, Object>> it = jsonObj.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, Object> entry = it.next();
			String key = entry.getKey();
			if ( parentKey != null && parentKey.length() > 0 ) {
				key = parentKey + "->" + key;
			}
			Object obj = entry.getValue();
			
			if ( obj instanceof JSONObject ) {
				JSONObject entryJsonObj = (JSONObject)obj;
				// An empty nested object counts as a leaf key.
				if ( entryJsonObj.isEmpty() ) {
					keys.add(key);
				} else {
					if ( maxJsonTreeDepth == -1 || level < maxJsonTreeDepth ) {
						getJsonKeys(entryJsonObj, key, keys, level + 1);						
					} else {
						keys.add(key);
					}
				}				
			} else {
				keys.add(key);
			}
		}
	}
	
	public int getMaxJsonTreeDepth() {
		return maxJsonTreeDepth;
	}

	public void setMaxJsonTreeDepth(int maxJsonTreeDepth) {
		this.maxJsonTreeDepth = maxJsonTreeDepth;
	}

	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	public void setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	public boolean isHasKeys() {
		return hasKeys;
	}

	public void setHasKeys(boolean hasKeys) {
		this.hasKeys = hasKeys;
	}
}
