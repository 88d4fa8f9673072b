/*
 * Holds a regular expression that is read from and written to an XML element, with an optional key
 * placeholder and key check. setConfiguration reads the attributes and compiles the main and key
 * patterns through their string setters, and getConfiguration writes them back. getPatternForKey
 * substitutes a key into the pattern text, and verifyKey checks a key against the key pattern.
 */
package zalmerio.eye.knowledge.common;

import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class KnowledgePattern {
	public static final String PATTERN_ELE = "Pattern";  //$NON-NLS-1$
	public static final String PATTERN_ATT = "pattern";  //$NON-NLS-1$
	public static final String REPLACE_PATTERN_ATT = "replacePattern";  //$NON-NLS-1$
	public static final String KEY_REPLACE_ATT = "keyReplace";  //$NON-NLS-1$
	public static final String KEY_PATTERN_ATT = "keyPattern";  //$NON-NLS-1$
	public static final String IS_FULLTEXT_ATT = "isFullText";  //$NON-NLS-1$
	public static final String USE_KEY_ATT = "isUseKey";  //$NON-NLS-1$
	
	protected Pattern pattern;
	protected String patternStr;
	
	protected String replaceStr;
	
	protected String patternKey;
	
	protected String keyReplace;
	protected String keyPatternStr;
	protected Pattern keyPattern;
	protected boolean isFullText = true;
	protected boolean isUseKey = false;
	

	/**
	 * Subclasses can override this to write the configuration under another element name.
	 */
	protected String getDocumentKey(){
		return PATTERN_ELE;
	}
	
	
	public void setConfiguration(Element elem) {
		setKeyReplace(XMLUtil.getAttribute(elem, KEY_REPLACE_ATT, null));
		setKeyPatternStr(XMLUtil.getAttribute(elem, KEY_PATTERN_ATT, null));
		
		// A missing pattern attribute becomes an empty string, which the setter stores without
		// compiling, so the compiled pattern is left as it was.
		setPatternStr(XMLUtil.getAttribute(elem, PATTERN_ATT, "")); //$NON-NLS-1$
		setReplaceStr(XMLUtil.getAttribute(elem, REPLACE_PATTERN_ATT, null));
		setFullText(XMLUtil.getAttribute(elem, IS_FULLTEXT_ATT, true));
		setUseKey(XMLUtil.getAttribute(elem, USE_KEY_ATT, false));
	}
	
	public Element getConfiguration(Document doc ){
		Element elem = doc.createElement(getDocumentKey());
		// Written from patternStr, so a Pattern set directly through setPattern is not saved.
		elem.setAttribute(PATTERN_ATT, patternStr);
		elem.setAttribute(IS_FULLTEXT_ATT, String.valueOf(isFullText()));
		elem.setAttribute(USE_KEY_ATT, String.valueOf(isUseKey()));
		
		if(getReplaceStr() != null  ) {
			elem.setAttribute(REPLACE_PATTERN_ATT, getReplaceStr());
		}
		
		if(getKeyReplace() != null  ) {
			elem.setAttribute(KEY_REPLACE_ATT, getKeyReplace());
		}
		
		if(getKeyPatternStr() != null  ) {
			elem.setAttribute(KEY_PATTERN_ATT, getKeyPatternStr());
		}
		return elem;
	}
	
	public Pattern getPattern() {
		return pattern;
	}
	public void setPattern(Pattern pattern) {
		this.pattern = pattern;
	}
	public String getPatternStr() {
		return patternStr;
	}
	/**
	 * Non-empty text is compiled with MULTILINE, so ^ and $ match at each line; bad syntax throws
	 * PatternSyntaxException.
	 */
	public void setPatternStr(String patternStr) {
		this.patternStr = patternStr;
		
		if(patternStr != null && patternStr.length() > 0 ) {
			setPattern(Pattern.compile(patternStr, Pattern.MULTILINE));
		}
	}
	
	public String getReplaceStr() {
		return replaceStr;
	}
	public void setReplaceStr(String replaceStr) {
		this.replaceStr = replaceStr;
	}
	public Pattern getKeyPattern() {
		return keyPattern;
	}
	public void setKeyPattern(Pattern keyPattern) {
		this.keyPattern = keyPattern;
	}
	public String getKeyPatternStr() {
		return keyPatternStr;
	}
	public void setKeyPatternStr(String keyPatternStr) {
		this.keyPatternStr = keyPatternStr;
		
		if(keyPatternStr != null && keyPatternStr.length() > 0 ) {
			setKeyPattern(Pattern.compile(keyPatternStr, Pattern.MULTILINE));
		}
	}
	public String getKeyReplace() {
		return keyReplace;
	}
	public void setKeyReplace(String keyReplace) {
		this.keyReplace = keyReplace;
	}
	
	/**
	 * The whole key must match; with no key pattern every key passes. A null key is only accepted
	 * when no key pattern is set.
	 */
	public boolean verifyKey(String key){
		if(keyPattern != null ) {
			return keyPattern.matcher(key).matches();
		}
		return true;
	}
	
	public Pattern getPatternForKey(String key ) {
		Pattern pat = getPattern();
		if(key != null && key.length() > 0 && keyReplace != null && keyReplace.length() > 0 ) {
			String patStr = patternStr.replaceAll(keyReplace, key);
			pat = Pattern.compile(patStr, Pattern.MULTILINE);
		}
		return pat;
	}
	
	public boolean isFullText() {
		return isFullText;
	}
	public void setFullText(boolean isFullText) {
		this.isFullText = isFullText;
	}
	public boolean isUseKey() {
		return isUseKey;
	}
	public void setUseKey(boolean isUseKey) {
		this.isUseKey = isUseKey;
	}
	
	

}
