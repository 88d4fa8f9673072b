/*
 * Contract for a pluggable extraction that is initialised with a config map and then maps one
 * record string to an extracted string.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions.custom;

import java.util.Map;

public interface CustomListenerHandlerExtraction {

	public void init(Map<String, Object> config);

	public String extractCurrentData(String currentRecordData);
}
