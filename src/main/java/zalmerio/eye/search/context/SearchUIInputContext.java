package zalmerio.eye.search.context;

/**
 * Context of a UI input of the search (a filter, a limit, a selection): the input id, its value
 * and the query type it was set for. All stay null until set. clone is shallow, so the value is
 * shared with the clone.
 */
public class SearchUIInputContext<T> extends SearchComponentContext {

    protected String id;
    protected T value;
    protected String queryType;

    public SearchUIInputContext() {
    }

    public SearchUIInputContext(String id) {
        this.id = id;
    }

    public SearchUIInputContext(String id, T value) {
        this.id = id;
        this.value = value;
    }

    public SearchUIInputContext(String id, T value, String queryType) {
        this.id = id;
        this.value = value;
        this.queryType = queryType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public String getQueryType() {
        return queryType;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }
}
