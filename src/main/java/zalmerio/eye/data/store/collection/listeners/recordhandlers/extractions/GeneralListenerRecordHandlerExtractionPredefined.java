/*
 * Appends a log name to the data extracted so far, joining the two with the group separator; the
 * name is looked up through the record's log-name extractor, with key as the pattern type. With no
 * key, no extractor or no name found, the input comes back unchanged.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions;

import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerHandlerData;
import zalmerio.eye.util.naming.LogNameWrapper;
import zalmerio.eye.util.naming.LogNamingQuery;

public class GeneralListenerRecordHandlerExtractionPredefined extends GeneralListenerRecordHandlerExtractionInfo {

	protected String key;
	
	@Override
	public void init() {
		super.init();
	}
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
	@Override
	public String extractCurrentData(GeneralListenerHandlerData data, String extractedData) {
		boolean found = false;
		
		// Example: extractedData "a", a group separator of "|" and log name "svc" give "a|svc"; a
		// null or empty extractedData gives just "svc".
		if (key != null && key.length() > 0 && data.getLogNameExtractor() != null) { 
			LogNamingQuery query = new LogNamingQuery(data.getRecord());
			query.setLogNamePatternType(key);
			LogNameWrapper wrapper = data.getLogNameExtractor().getLogName(query);
			
			if (wrapper != null) {
				String logName = wrapper.getLogName();
				if (logName !=null ) {
					if (extractedData != null && extractedData.length() > 0)
						return extractedData+ getGroupSep() + logName;
					else
						return logName;
				}
			}
		}
		
		return extractedData;
	}
}
