/*
 * Holds a map from String keys to SearchConfigObject entries. The map reference is stored and
 * returned as given, and is null until set.
 */
package zalmerio.middleware.bl.search.pojo.config;

import java.util.Map;

public class SearchConfigObjects {
    protected Map<String, SearchConfigObject> configs;

    public Map<String, SearchConfigObject> getConfigs() {
        return configs;
    }

    public void setConfigs(Map<String, SearchConfigObject> configs) {
        this.configs = configs;
    }
}
