/*
 * Picks an output value for an enrichment event by trying several field-type and
 * regular-expression rules in order. init parses its single option into RegexpPattern entries.
 * getResult then feeds each rule's field-type value through that rule's transformer and returns
 * the first non-empty result. init must run before getResult; until then patterns is null and
 * getResult returns an empty string.
 */
package zalmerio.eye.data.enrichment.function;

import org.apache.commons.lang3.ArrayUtils;

import zalmerio.eye.data.enrichment.EnrichmentException;
import zalmerio.eye.data.enrichment.EventEnrichmentRequest;
import zalmerio.eye.data.util.transformers.RegExpDataTransformer;
import zalmerio.eye.util.ZalmerioUtil;

public class OutputEnrichmentRegexpFunction extends OutputEnrichmentFunction {
	
	/**
	 * One parsed rule: the field type to read, the regex text, and the transformer built from that
	 * regex.
	 */
	public static class RegexpPattern {
		String ftypeName;
		String regexp;
		RegExpDataTransformer transformer;
		boolean isAsterisk=false;
	}
	

	protected boolean matchAll=false;
	protected int flag=-1;
	

	protected RegexpPattern[] patterns;
	
	@Override
	public void init(String[] options) throws Exception {
		super.init(options);
		if ( options==null || options.length!=1) {
			throw new IllegalArgumentException("Invalid number of arguments for audity regexp output");
		}
		// Rules are separated by "#_#" and each is split at its first colon, so a regex may itself
		// contain colons; "a:x:y#_#b:\d+" yields field type "a" with regex "x:y" and field type
		// "b" with regex "\d+".
		String[] ftypeAndRegArr = ZalmerioUtil.split(options[0], "#_#");
		patterns = new RegexpPattern[ftypeAndRegArr.length];
		for (int i=0; i < ftypeAndRegArr.length; i++) {
			int index = ftypeAndRegArr[i].indexOf(":");
			if (index < 0) {
				throw new EnrichmentException("Syntax problem at output regex enrichment function");
			}
			// A rule without a colon fails before this block; any exception while building the
			// rule here is wrapped in EnrichmentException.
			try {
				String ftypeName = ftypeAndRegArr[i].substring(0, index);
				String regex = ftypeAndRegArr[i].substring(index+1);
				patterns[i] = new RegexpPattern();
				patterns[i].ftypeName = ftypeName;
				if (ftypeName.startsWith(EnrichmentFunctionUtil.squareBracketSeparatorPrefix)) {
					patterns[i].isAsterisk=true;
				}
				patterns[i].regexp = regex;
				patterns[i].transformer = new RegExpDataTransformer(regex, 0, 0);
			} catch (Exception e) {
				throw new EnrichmentException("Failed to parse output regex enrichment function", e);
			}
		}
	}

	@Override
	public String getResult(EventEnrichmentRequest request) {
		if ( request.getDataModel()==null || !ArrayUtils.isNotEmpty(patterns)) {
			return "";
		}
		
		// Rule order is priority: the first result whose first element is non-null and non-empty
		// wins, and later rules are not evaluated.
		for (RegexpPattern pattern: patterns) {	
			String generatedValue = super.getValueByFtypeName(request, pattern.ftypeName);
			Object[] data = new Object[] {
					generatedValue
			};
			data = pattern.transformer.transformDataPattern(data);
			if (ArrayUtils.isNotEmpty(data) && data[0]!=null && data[0].toString().length()>0) {
				return data[0].toString();
			}					
		}
		return "";		
	}
	
	
	
}
