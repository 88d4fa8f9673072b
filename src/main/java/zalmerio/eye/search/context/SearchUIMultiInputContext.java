/*
 * Groups child input contexts under string keys inside the inherited value, a HashMap created in
 * the constructor; an absent key returns null and adding under an existing key replaces the entry.
 */
package zalmerio.eye.search.context;

import java.util.HashMap;
import java.util.Map;

public class SearchUIMultiInputContext extends SearchUIInputContext<Map<String, SearchUIInputContext<?>>> {
    public SearchUIMultiInputContext() {
        value = new HashMap<String, SearchUIInputContext<?>>();
    }

    public SearchUIInputContext<?> getUIInputContext(String key) {
        return value.get(key);
    }
    public void addUIInputContext(String key, SearchUIInputContext<?> uiInputContext) {
        value.put(key, uiInputContext);
    }
}
