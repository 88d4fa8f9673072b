/*
 * Holds one regular-expression rewrite rule, saves it to and loads it from a ReplacePattern XML
 * element, and applies it to a string in updatePattern. getConfiguration writes the three
 * attributes that setConfiguration reads back.
 */
package zalmerio.eye.knowledge.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class ReplacePattern  {
	
	public static final String REPLACE_PATTERN_ELE = "ReplacePattern";
	public static final String REGEXP_ATT = "regexp";
	public static final String REPLACE_STRING_ATT = "replaceString";
	public static final String REPLACE_ALL_ATT = "replaceAll";
	
	protected String regexp = "";
	/**
	 * Follows Java regex replacement syntax, so "$1" inserts group 1, and a literal "$" or "\"
	 * must be escaped.
	 */
	protected String replcaeString = "";
	
	/**
	 * by default "false" applies {@link String#replaceFirst(String, String)}
	 * if "true" applies {@link String#replaceAll(String, String)}
	 * See {@link String#replaceFirst(String, String)} and {@link String#replaceAll(String, String)}  
	 */
	protected boolean replaceAll = false;
	
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(REPLACE_PATTERN_ELE);
		
		elem.setAttribute(REGEXP_ATT, getRegexp());
		elem.setAttribute(REPLACE_STRING_ATT, getReplcaeString());
		// Stored as the text "true" or "false".
		elem.setAttribute(REPLACE_ALL_ATT, String.valueOf(isReplaceAll()));
		
		return elem;
	}
	
	public void setConfiguration(Element elem) {
		// Passes an empty string and false as the defaults for attributes missing from the
		// element.
		setRegexp(XMLUtil.getAttribute(elem, REGEXP_ATT, ""));
		setReplcaeString(XMLUtil.getAttribute(elem, REPLACE_STRING_ATT, ""));
		setReplaceAll(XMLUtil.getAttribute(elem, REPLACE_ALL_ATT, false));
	}
	
	public String getReplcaeString() {
		return replcaeString;
	}
	public void setReplcaeString(String replcaeString) {
		this.replcaeString = replcaeString;
	}
	public String getRegexp() {
		return regexp;
	}
	public void setRegexp(String regexp) {
		this.regexp = regexp;
	}
	
	public String updatePattern(String pattern) {
		
		// Null input or an empty regexp returns the input unchanged. Example: regexp "a" with
		// replacement "b" turns "banana" into "bbnana" with replaceFirst and "bbnbnb" with
		// replaceAll. An invalid regexp throws PatternSyntaxException here, not when it is set.
		if (pattern == null || regexp == null || regexp.length() == 0) return pattern;
		return isReplaceAll() ? pattern.replaceAll(regexp, replcaeString) : pattern.replaceFirst(regexp, replcaeString); 
	}
	public boolean isReplaceAll() {
		return replaceAll;
	}
	public void setReplaceAll(boolean replaceAll) {
		this.replaceAll = replaceAll;
	}
	
	
	
}
