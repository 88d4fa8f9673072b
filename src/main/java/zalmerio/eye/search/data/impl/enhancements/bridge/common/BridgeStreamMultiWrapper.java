/*
 * Groups several stream wrappers of one kind under string keys inside a single wrapper, so one
 * log's entry in a slot can hold many items. Keys are unique in the HashMap, a repeated put
 * replaces the earlier wrapper, and iteration order is unspecified.
 */
package zalmerio.eye.search.data.impl.enhancements.bridge.common;

import java.util.HashMap;
import java.util.Map;

public class BridgeStreamMultiWrapper<W extends BridgeStreamWrapper> extends BridgeStreamWrapper {
    private static final long serialVersionUID = -4189422576349707792L;

    protected Map<String, W> wrappers = new HashMap<>();

    public Map<String, W> getWrappers() {
        return wrappers;
    }

    public void setWrappers(Map<String, W> wrappers) {
        this.wrappers = wrappers;
    }

    public W getWrapper(String key) {
        return wrappers.get(key);
    }

    public void put(String key, W wrapper) {
        wrappers.put(key, wrapper);
    }
}
