/*
 * Carries one enrichment call: the event's data model, which the executor queries once per input
 * ftype, plus log types, an action and a reuse key. Of these fields, getEnrichment reads only the
 * data model.
 */
package zalmerio.eye.data.enrichment;

import java.util.ArrayList;

public class EventEnrichmentRequest {
    /**
     * Starts as an empty list rather than null.
     */
    ArrayList<String> logTypes = new ArrayList<>();
    EnrichmentActionTypes action;
    FTypeEventEnrichmentModel model;
    String keyForReuseInEngine = null;

    public ArrayList<String> getLogTypes() {
        return logTypes;
    }

    public void setLogTypes(ArrayList<String> logTypes) {
        this.logTypes = logTypes;
    }

    public EnrichmentActionTypes getAction() {
        return action;
    }

    public void setAction(EnrichmentActionTypes action) {
        this.action = action;
    }

    public FTypeEventEnrichmentModel getDataModel() {
        return model;
    }

    public void setDataModel(FTypeEventEnrichmentModel model) {
        this.model = model;
    }

    public String getKeyForReuseInEngine() {
        return keyForReuseInEngine;
    }

    public void setKeyForReuseInEngine(String keyForReuseInEngine) {
        this.keyForReuseInEngine = keyForReuseInEngine;
    }

}
