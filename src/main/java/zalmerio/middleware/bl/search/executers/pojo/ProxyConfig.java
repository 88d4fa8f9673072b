/*
 * Bean holding a map from string keys to ComponentConfig; the map stays null until setConfigs is
 * called.
 */
package zalmerio.middleware.bl.search.executers.pojo;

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
