/*
 * Returns null from extractCurrentData whatever comes in, so after the base class has run any
 * nested extractions the step's result is null, and nothing is stored under its shared key.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions;

import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerHandlerData;

public class GeneralListenerRecordHandlerExtractionEmpty extends  GeneralListenerRecordHandlerExtractionInfo {
    
    @Override
    public void init() {
        super.init();
    }
    
    @Override
    public String extractCurrentData(GeneralListenerHandlerData data, String extractedData) {
        return null;
    }
}
