/*
 * Returns the first non-empty value from an ordered list of field types for an enrichment event,
 * acting as a fallback chain.
 */
package zalmerio.eye.data.enrichment.function;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import zalmerio.eye.data.enrichment.EventEnrichmentRequest;

public class OutputEnrichmentSimpleFunction extends OutputEnrichmentFunction {


	protected ArrayList<String> ftypeNames = new ArrayList<String>();

	@Override
	public void init(String[] options) throws Exception {
		super.init(options);
		if ( options==null || options.length!=1) {
			throw new IllegalArgumentException("Invalid number of arguments for audity simple output");
		}
		// Names are separated by semicolons and appended to the list, so calling init again adds
		// more names; with "src;dst", dst is read only when src gives an empty value.
		String[] ftypes = options[0].split(";");
		ftypeNames.addAll(Arrays.asList(ftypes));
	}

	@Override
	public String getResult(EventEnrichmentRequest request) {
		// With no data model or no names, the result is an empty string rather than null.
		if ( request.getDataModel()==null || !CollectionUtils.isNotEmpty(ftypeNames)) {
			return "";
		}
		
		for (String ftypeName : ftypeNames) {	
			String generatedValue = super.getValueByFtypeName(request, ftypeName);
			if (StringUtils.isNotEmpty(generatedValue) ) {
				return generatedValue;
			}					
		}
		return "";		
	}
	

	

	
}
