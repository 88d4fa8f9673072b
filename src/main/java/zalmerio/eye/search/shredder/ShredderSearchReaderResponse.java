/*
 * Holds engine read results as data models keyed by source, the same key each
 * ShredderSearchDataRequest carries, so a caller fetches each request's result by its source.
 */
package zalmerio.eye.search.shredder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.search.shredder.models.ExternalSearchDataModel;

/**
 * Engine read response.
 */
public class ShredderSearchReaderResponse implements Serializable {

    private static final long serialVersionUID = 3009910342943550519L;

    protected Map<String, ExternalSearchDataModel> dataModelsResults = new HashMap<>();

    public Map<String, ExternalSearchDataModel> getDataModelsResults() {
        return dataModelsResults;
    }

    public void setDataModelsResults(Map<String, ExternalSearchDataModel> dataModelsResults) {
        this.dataModelsResults = dataModelsResults;
    }

    /**
     * A second result for the same source replaces the first.
     */
    public void addResult(String source, ExternalSearchDataModel result) {
        dataModelsResults.put(source, result);
    }

    /**
     * Returns null both for an unknown source and for a source stored with a null result.
     */
    public ExternalSearchDataModel getResult(String source) {
        return dataModelsResults.get(source);
    }
}
