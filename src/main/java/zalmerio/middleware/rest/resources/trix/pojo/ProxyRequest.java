/*
 * Holds a SearchConfigWrapper and a map from string keys to JSON object nodes. The map is read and
 * written as the "configs" property through getConfigs and setConfigs, and both methods store and
 * return the caller's references directly.
 */
package zalmerio.middleware.rest.resources.trix.pojo;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public class ProxyRequest {
    protected SearchConfigWrapper config;
    protected Map<String, ObjectNode> requestConfigs;

    public SearchConfigWrapper getConfig() {
        return config;
    }

    public void setConfig(SearchConfigWrapper config) {
        this.config = config;
    }

    public Map<String, ObjectNode> getConfigs() {
        return requestConfigs;
    }

    public void setConfigs(Map<String, ObjectNode> configs) {
        this.requestConfigs = configs;
    }
}
