/*
 * Pairs one common search request with the source string it applies to, so a reader request can
 * carry several of them and find each one by its source.
 */
package zalmerio.eye.search.shredder;

import java.io.Serializable;

import zalmerio.eye.search.common.SearchDataRequest;

/**
 * Engine read request for one log.
 */
public class ShredderSearchDataRequest implements Serializable {

    private static final long serialVersionUID = 7034390134726062990L;

    protected SearchDataRequest searchRequest;
    /**
     * Used as the map key in ShredderSearchReaderRequest.getSearchRequestsMap, so two data
     * requests with the same source end up as one entry there.
     */
    protected String source;

    public SearchDataRequest getSearchRequest() {
        return searchRequest;
    }

    public void setSearchRequest(SearchDataRequest searchRequest) {
        this.searchRequest = searchRequest;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
