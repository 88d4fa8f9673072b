/*
 * String-valued input context with no state of its own; its constructors pass id, value and query
 * type on to SearchUIInputContext.
 */
package zalmerio.eye.search.context;

public class SearchUIInputQueryReplaceContext extends SearchUIInputContext<String> {

    public SearchUIInputQueryReplaceContext() {
        super();
    }
    public SearchUIInputQueryReplaceContext(String id) {
        super(id);
    }
    public SearchUIInputQueryReplaceContext(String id, String value) {
        super(id, value);
    }
    public SearchUIInputQueryReplaceContext(String id, String value, String queryType) {
        super(id, value, queryType);
    }

}
