/*
 * Rewrites one field type's value for an enrichment event by replacing every regex match with a
 * fixed text. init reads the field type, regex and replacement from its options and compiles the
 * regex once. getResult applies that compiled pattern to each request's value.
 */
package zalmerio.eye.data.enrichment.function;

import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import zalmerio.eye.data.enrichment.EnrichmentException;
import zalmerio.eye.data.enrichment.EventEnrichmentRequest;
import zalmerio.eye.util.StringUtil;

public class OutputEnrichmentReplaceAllFunction extends OutputEnrichmentFunction {
	
	protected String ftypeName ="";
	
	protected String strToReplace="";
	
	protected String strToReplaceWith="";
	protected Pattern compiledPattern;

	@Override
	public void init(String[] options) throws Exception {
		super.init(options);
		// At most three options are accepted, and both the regex and the replacement must be
		// non-empty, so in practice all three are required.
		if ( !ArrayUtils.isNotEmpty(options)|| options.length>=4) {
			throw new EnrichmentException("Invalid number of arguments for audity replaceall function output");
		}
		ftypeName = options[0];
		if (options.length>1) {
			strToReplace = options[1];
			if (options.length>2) {
				strToReplaceWith=options[2];
			}
			
		}
		if (StringUtil.isEmpty(strToReplace)) {
			throw new EnrichmentException("Text to replace is empty");
		}
		
		if (StringUtil.isEmpty(strToReplaceWith)) {
			throw new EnrichmentException("Text to replace with is empty");
		}
		// The replacement follows Matcher.replaceAll rules, so "$1" inserts a group and a literal
		// dollar needs escaping; options {"host", "\.", "_"} turn "a.b.c" into "a_b_c".
		compiledPattern = Pattern.compile(strToReplace);
	}

	@Override
	public String getResult(EventEnrichmentRequest request) {
		String generatedValue = super.getValueByFtypeName(request, ftypeName);
		// An empty or missing value yields an empty string; the value is returned unchanged only
		// when no pattern has been compiled.
		if (compiledPattern!=null && StringUtils.isNotEmpty(generatedValue) ) {
			return compiledPattern.matcher(generatedValue).replaceAll(strToReplaceWith);
		} if (StringUtils.isNotEmpty(generatedValue) ) {
			return generatedValue;
		} else {
			return "";
		}
	}
}
