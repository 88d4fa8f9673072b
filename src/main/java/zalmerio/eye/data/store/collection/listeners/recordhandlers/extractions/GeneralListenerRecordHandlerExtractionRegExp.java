/*
 * Pulls matched pieces out of the incoming text with a regular expression and joins them with the
 * group separator, one piece per match. The pattern is compiled by init(), and getRegexPattern()
 * runs init() lazily while the inherited initialiazed flag is false. A null input or a missing
 * pattern yields null, not the input.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerHandlerData;

/**
 * Extract by regexp. And group regexp is used
 */
public class GeneralListenerRecordHandlerExtractionRegExp extends GeneralListenerRecordHandlerExtractionInfo {

	protected String regex;
	
	protected Pattern regexPattern;
	
	// regex indexes group - which a actually used - by default - use first ( if exist )
	protected int[] indexesGroup;
	
	@Override
	public void init() {
		super.init();
		
		// An invalid pattern is only logged; regexPattern stays null, so extraction returns null.
		if (regex != null && regex.length() > 0) {
			try {
				regexPattern = Pattern.compile(regex);
			}catch (Exception e) {
				log.error("Failed to compile regexp " + regex);
			}
		}
	}
	
	public String getRegex() {
		return regex;
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}
	
	public int[] getIndexesGroup() {
		return indexesGroup;
	}

	public void setIndexesGroup(int[] indexesGroup) {
		this.indexesGroup = indexesGroup;
	}

	@JsonIgnore
	public Pattern getRegexPattern() {
		if (!initialiazed)
			init();
		return regexPattern;
	}

	@JsonIgnore
	public void setRegexPattern(Pattern regexPattern) {
		this.regexPattern = regexPattern;
	}
	

	@Override
	public String extractCurrentData(GeneralListenerHandlerData data, String extractedData) {

		boolean found = false;
		
		if (extractedData != null) {
			found = true;
			String str = extractedData;
			
			if (str != null && getRegexPattern() != null) {
				Matcher matcher = getRegexPattern().matcher(str);
				StringBuilder groupBuilder = new StringBuilder();
				
				while (matcher.find()) {
					String tmp = null;
					// With capture groups, the first non-empty group listed in indexesGroup is
					// taken, or group 1 when no indexes are set; without groups the whole match is
					// used. Example: regex "id=(\d+)" on "id=4 id=7" with separator "," gives
					// "4,7".
					if (matcher.groupCount() > 0) {
						if (getIndexesGroup() != null) {
							for( int i1 : getIndexesGroup()) {
								tmp = matcher.group(i1);
								if (tmp != null && tmp.length() > 0 )
									break;
							}
						}else {
							tmp = matcher.group(1);
						}
					}else {
						tmp = matcher.group(0);
					}
					
					// Empty pieces are skipped, so no doubled separators appear.
					if (tmp != null && tmp.length() > 0) {
						if (groupBuilder.length() > 0 && getGroupSep() != null)
							groupBuilder.append(getGroupSep());
						
						groupBuilder.append(tmp);
					}
				
				}
				
				return groupBuilder.toString();
			}
		} 
		
		return null;
	}
	
	
}
