/*
 * Holds a map from string keys to ComponentConfig entries; it stays null until set, and the getter
 * returns the stored map itself.
 */
package zalmerio.middleware.bl.search.executers.trix.pojo;

import java.util.Map;

public class ProxyConfig {
    protected Map<String, ComponentConfig> configs;

    public Map<String, ComponentConfig> getConfigs() {
        return configs;
    }

    public void setConfigs(Map<String, ComponentConfig> configs) {
        this.configs = configs;
    }
}
