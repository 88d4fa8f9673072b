/*
 * Holds index search data for one log, the log search result and a last data reference stored
 * alongside it. ExternalSearchRecordsLogData keeps one of these as its indexData.
 */
package zalmerio.eye.search.shredder.models;

import java.io.Serializable;

import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.source.DataReference;

/**
 * External search log index.
 */
public class ExternalSearchLogDataIndex implements Serializable {

    private static final long serialVersionUID = -4785950198259547935L;

    /**
     * Null until set.
     */
    protected DataReference lastRef = null;
    protected LogSearchResult searchResult;

    public DataReference getLastRef() {
        return lastRef;
    }

    public void setLastRef(DataReference lastRef) {
        this.lastRef = lastRef;
    }

    public LogSearchResult getSearchResult() {
        return searchResult;
    }

    public void setSearchResult(LogSearchResult searchResult) {
        this.searchResult = searchResult;
    }
}
