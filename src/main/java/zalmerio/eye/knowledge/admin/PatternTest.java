/*
 * Holds a regular expression, an input text and an optional replacement, and `generateResult`
 * applies them to show what the pattern extracts or produces.
 */
package zalmerio.eye.knowledge.admin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternTest {

	protected String pattern;
	protected String text;
	protected String replaceStr;
	/**
	 * Defaults to true, so `^` and `$` also match at line breaks inside the text.
	 */
	protected boolean isMultiline = true;
	
	public PatternTest(){}
	public PatternTest(String pattern,String text){
		this.pattern = pattern;
		this.text = text;
	}
	
	public String getPattern() {
		return pattern;
	}
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	
	/**
	 * The pattern must match the whole text. With no replacement it returns group 1 when the
	 * pattern has groups, otherwise the whole match; with a replacement it returns the text after
	 * `replaceAll`. For example, pattern `id=(\d+)` on "id=42" gives "42". A non-match gives an
	 * empty string, and any exception becomes "Error: " plus its message.
	 */
	public String generateResult(){
		String result = "";
		try 
		{
			Pattern pat = (this.isMultiline ? Pattern.compile(pattern,Pattern.MULTILINE): Pattern.compile(pattern));
			Matcher matcher = pat.matcher(text);
			if (matcher.matches()){
				result = (this.replaceStr == null || replaceStr.length() <= 0 ? (matcher.groupCount() > 0 ? matcher.group(1) : matcher.group(0)) : matcher.replaceAll(this.replaceStr));
			}
		} catch (Exception e) {
			result = "Error: " + e.getMessage();
		}
		return result;
	}
	public String getReplaceStr() {
		return replaceStr;
	}
	public void setReplaceStr(String replaceStr) {
		this.replaceStr = replaceStr;
	}
	
	public boolean isMultiline() {
		return isMultiline;
	}
	public void setMultiline(boolean isMultiline) {
		this.isMultiline = isMultiline;
	}
}
