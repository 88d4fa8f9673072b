/*
 * Input defined by a search query string, stored as the sourceQuery attribute of the Input
 * element. getLogIds hands the query to the search parser with source folders turned off. It
 * returns the source names the parser resolves, which are the keys of its sources-to-queries map.
 */
package zalmerio.eye.data.forwarders.extended.inputs;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.search.SearchQueryParseRequest;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;

public class ExtendedDataForwarderInputSourceQuery extends ExtendedDataForwarderInput {

    public static final String SOURCE_QUERY_ATT = "sourceQuery";

    protected String sourceQuery;

    public ExtendedDataForwarderInputSourceQuery() {

    }

    public ExtendedDataForwarderInputSourceQuery(String id, String sourceQuery) {
        this.id = id;
        this.sourceQuery = sourceQuery;
    }

    public String getSourceQuery() {
        return sourceQuery;
    }

    public void setSourceQuery(String sourceQuery) {
        this.sourceQuery = sourceQuery;
    }

    @Override
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        // sourceQuery is replaced on each call, after the base class has read the id.
        this.sourceQuery = XMLUtil.getAttribute(elem, SOURCE_QUERY_ATT, null);
    }

    @Override
    public Element getConfiguration(Document doc) {
        Element inputSourceQueryElem = super.getConfiguration(doc);
        inputSourceQueryElem.setAttribute(SOURCE_QUERY_ATT, sourceQuery);
        return inputSourceQueryElem;
    }

    @Override
    public Collection<String> getLogIds() {
        Collection<String> result = new HashSet<>();
        // Null or empty queries, as judged by StringUtil.isNotEmpty, return an empty set without
        // calling the parser.
        if (StringUtil.isNotEmpty(sourceQuery)) {
            // A query that does not start with "* " gets "* in " put in front of its trimmed form,
            // so "  app1 " becomes "* in app1". The rewritten value is stored back in sourceQuery,
            // so later calls and getConfiguration see the prefixed form.
            if (!sourceQuery.startsWith("* ")) {
                sourceQuery = "* in " + sourceQuery.trim();
            }
            SearchQueryParseRequest req = new SearchQueryParseRequest(null, sourceQuery);
            req.setAddSourcesFolders(false);
            SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(req);
            // A non-empty error message marks a failed parse. The message is logged and the empty
            // set is returned.
            if (response.getErrorMessage() != null && response.getErrorMessage().length() > 0) {
                log.error("Could not parse forwarder input source query=" + sourceQuery + ", error=" + String.join(",", response.getErrorMessage()));
            } else {
                Map<String, String> sourcesToQueries = response.getSourcesToQueries();
                if (sourcesToQueries != null) {
                    // Only the source names are kept, and the per-source queries are discarded.
                    result.addAll(sourcesToQueries.keySet());
                }
            }
        }
        return result;
    }


}
