/*
 * Fixes the generic UI input context to String values; each constructor passes its id and value
 * straight to the superclass.
 */
package zalmerio.eye.search.context;

/**
 * UI input context with text string impl.
 *
 */
public class SearchUIInputQueryReplaceContext extends SearchUIInputContext<String> {
    public SearchUIInputQueryReplaceContext() {
    }

    public SearchUIInputQueryReplaceContext(String id) {
        super(id);
    }

    public SearchUIInputQueryReplaceContext(String id, String value) {
        super(id, value);
    }
}
