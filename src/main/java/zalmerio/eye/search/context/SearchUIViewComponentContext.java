/*
 * Stores view preferences by view name, with typed accessors for simple and CEP event views that
 * create the object on first use through computeIfAbsent, so later calls return the same instance.
 */
package zalmerio.eye.search.context;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import zalmerio.eye.search.context.cep.CEPEventsUIViewUserPrefs;
import zalmerio.eye.search.context.uiviewcontext.SearchUIViewUserPrefs;
import zalmerio.eye.search.context.uiviewcontext.SimpleEventsUIViewUserPrefs;

public class SearchUIViewComponentContext extends SearchComponentContext {
       public static final String SIMPLE_EVENTS = "simpleEvents";
    public static final String CEP_EVENTS = "cepEvents";

    protected Map<String, SearchUIViewUserPrefs> searchUIViewUserPrefs = new HashMap<String, SearchUIViewUserPrefs>();

    public SearchUIViewUserPrefs getSearchUIViewUserPrefs(String key) {
        return searchUIViewUserPrefs.get(key);
    }

    /**
     * func runs only when the key is absent; if it returns null, nothing is stored and null is
     * returned.
     */
    public SearchUIViewUserPrefs getOrCreateSearchUIViewUserPrefs(String key, Function<String, SearchUIViewUserPrefs> func) {
        return searchUIViewUserPrefs.computeIfAbsent(key, func);
    }

    /**
     * The cast throws ClassCastException if another preferences type was stored under this key
     * earlier through getOrCreateSearchUIViewUserPrefs.
     */
    public SimpleEventsUIViewUserPrefs getSimpleEventsUIViewPrefs() {
        return (SimpleEventsUIViewUserPrefs) getOrCreateSearchUIViewUserPrefs(SIMPLE_EVENTS, key -> new SimpleEventsUIViewUserPrefs());
    }

    public CEPEventsUIViewUserPrefs getCEPEventsUIViewPrefs() {
        return (CEPEventsUIViewUserPrefs) getOrCreateSearchUIViewUserPrefs(CEP_EVENTS, key -> new CEPEventsUIViewUserPrefs());
    }

}
