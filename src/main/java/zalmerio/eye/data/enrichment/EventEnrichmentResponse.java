/*
 * Collects enrichment results in the order they are added.
 */
package zalmerio.eye.data.enrichment;

import java.util.ArrayList;
import java.util.List;

public class EventEnrichmentResponse {

    List<EventEnrichmentResponseDataObject> response = new ArrayList<>();

    public void addResponseData(EventEnrichmentResponseDataObject dataObj) {

        response.add(dataObj);
    }

    /**
     * Returns the stored list itself, so changes to it show in this response.
     */
    public List<EventEnrichmentResponseDataObject> getAllResponseData() {
        return response;
    }

}
