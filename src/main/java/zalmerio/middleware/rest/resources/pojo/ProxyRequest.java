/*
 * Carries a search config plus a map of named JSON request configs. The map's accessors are named
 * getConfigs and setConfigs, so bean-based serializers see the property "configs", not
 * "requestConfigs".
 */
package zalmerio.middleware.rest.resources.pojo;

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
