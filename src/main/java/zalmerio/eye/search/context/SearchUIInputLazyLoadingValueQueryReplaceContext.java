package zalmerio.eye.search.context;

import java.util.function.Function;

/**
 * Query replace context whose text is built only when asked for: it holds the input's object
 * (for example the entries of a multi-select list with their selected flags) and the function
 * that turns that object into the query text. getValue applies the function to the current
 * object each time, so changes to the object show in the next query.
 */
public class SearchUIInputLazyLoadingValueQueryReplaceContext<T> extends SearchUIInputQueryReplaceContext {

    protected T obj;
    protected Function<T, String> valueBuilder;

    public SearchUIInputLazyLoadingValueQueryReplaceContext(Function<T, String> valueBuilder) {
        super();
        this.valueBuilder = valueBuilder;
    }

    public T getObj() {
        return obj;
    }

    public void setObj(T obj) {
        this.obj = obj;
    }

    /**
     * The query text built from the current object; without a function it is the value set
     * directly.
     */
    @Override
    public String getValue() {
        if (valueBuilder == null) {
            return value;
        }
        return valueBuilder.apply(obj);
    }
}
