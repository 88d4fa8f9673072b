/*
 * Pulls property names from text split into lines on propSep. Each line's key is the text before a
 * separator character, trimmed and lowercased by default, and duplicates are dropped.
 * updatePattern splices the key list into a data pattern as the JSON extractor does. One
 * difference: a ";" directly before the placeholder is replaced together with it, so the diff's
 * own leading ";" is not doubled.
 */
package zalmerio.eye.data.util.records;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.util.ZalmerioUtil;

public class PropertiesColumnDataPatternExtractor extends ColumnDataPatternExtractor {
	protected boolean ignoreCase = true;
	/**
	 * Each character is a separator candidate, tried in this order.
	 */
	protected String keysSep = "=:";
	/**
	 * StringTokenizer treats each character as a delimiter and skips empty lines.
	 */
	protected String propSep = "\n";
	/**
	 * False by default, unlike the JSON extractor.
	 */
	protected boolean hasKeys = false;

	public void init(ColumnDataPatternExtractorInitRequest initRequest) {
		super.init(initRequest);
	}
	
	public ColumnDataPatternUpdateResult extract(Object colData) {
		PropertiesColumnDataPatternUpdateResult result = null;
		
		if ( (colData instanceof String) && ((String)colData).length() > 0 ) {
			String str = (String)colData;
			List<String> keys = new ArrayList<String>();
			addPropertiesKeys(str, keys);
			if ( !keys.isEmpty() ) {
				result = new PropertiesColumnDataPatternUpdateResult();
				result.setKeys(keys);
			}
		}

		return result;
	}
	
	/**
	 * The duplicate set is local, so keys are de-duplicated within one value only.
	 */
	protected void addPropertiesKeys(String propData, List<String> keys) {
		HashSet<String> keysSet = new HashSet<String>();
		
		char[] chars = keysSep.toCharArray();
		StringTokenizer tokens = new StringTokenizer(propData, propSep);
		while(tokens.hasMoreTokens()) {
			String str = tokens.nextToken();
			addPropertiesFromString(str, keys, keysSet, chars);
		}
	}
	
	protected void addPropertiesFromString(String str, List<String> keys, Set<String> keysSet, char[] chars) {

		// The first separator in keysSep order found past position 0 wins, not the earliest
		// position. With "=:", "a:b=c" gives key "a:b". A line with no separator, or one that
		// starts with it, adds nothing.
		int index = -1;
		for ( int i=0; i < chars.length; i++ ) {
			index = str.indexOf(chars[i]);
			if ( index > 0 ) {
				break;
			}
		}

		if ( index > 0 ) {
			String key = str.substring(0, index);
			key = key.trim();
			if ( isIgnoreCase() ) {
				key = key.toLowerCase();
			}
			
			if ( !keysSet.contains(key) ) {
				keysSet.add(key);
				keys.add(key);
			}
		}
	}
	
	public String updatePattern(ColumnDataPatternUpdateResult columnPatternUpdateResult) {
		if ( columnPatternUpdateResult == null ) {
			return null;
		}

		String patternDiff = columnPatternUpdateResult.getPatternDiff();
		if ( patternDiff == null || patternDiff.length() == 0 ) {
			return null;
		}

		// The leading ";" is dropped only when no regex is set; regex rewrites keep it.
		if ( getPattern() == null ) {  // if not using regexp pattern, then just replace PATTERN_DIFF_PLACEHOLDER column value
			if ( !isHasKeys() && patternDiff.startsWith(";")) {
				patternDiff = patternDiff.substring(1);
			}
		}

		String newPattern = getZalmerioDataPattern();
		Pattern p = getPattern();
		String replaceStr = getReplaceString();
		
		if ( p != null && newPattern != null && replaceStr != null ) {
			Matcher m = p.matcher(newPattern);
			if ( m.matches() ) {
				String jsonColSuffix = m.group(getPatternColumnGroup() == -1 ? 0 : getPatternColumnGroup());
				if ( jsonColSuffix != null && jsonColSuffix.indexOf(",") == -1 ) {
					patternDiff = "," + patternDiff;
				}
				
				String replacePart = PATTERN_DIFF_PLACEHOLDER;
				int index = replaceStr.indexOf(replacePart);
				// With replaceStr "x;XPLG_PATTERN_DIFF" and diff ";a", the result is "x;a", not
				// "x;;a".
				if ( index > 0 && replaceStr.charAt(index-1) == ';' ) {
					replacePart = ";" + PATTERN_DIFF_PLACEHOLDER;
				}
				replaceStr = ZalmerioUtil.replaceAll(replaceStr, replacePart, Matcher.quoteReplacement(patternDiff));
				// No try block here, so a replacement failure propagates to the caller instead of
				// returning null.
				newPattern = m.replaceAll(replaceStr);
			}			
		} else if ( newPattern != null ) {
			String replacePart = PATTERN_DIFF_PLACEHOLDER;
			int index = newPattern.indexOf(replacePart);
			// With hasKeys true, "cols;XPLG_PATTERN_DIFF" and diff ";a;b" give "cols;a;b".
			if ( index > 0 && newPattern.charAt(index-1) == ';' ) {
				replacePart = ";" + PATTERN_DIFF_PLACEHOLDER;
			}
			newPattern = ZalmerioUtil.replaceAll(newPattern, replacePart, patternDiff);
		}
		
		return newPattern;
	}

	public String getPropSep() {
		return propSep;
	}

	public void setPropSep(String propSep) {
		this.propSep = propSep;
	}

	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	public void setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	public String getKeysSep() {
		return keysSep;
	}

	public void setKeysSep(String keysSep) {
		this.keysSep = keysSep;
	}

	public boolean isHasKeys() {
		return hasKeys;
	}

	public void setHasKeys(boolean hasKeys) {
		this.hasKeys = hasKeys;
	}
}
