/*
 * Data of a generic asset, keeping its settings as one raw JSON node next to the fields of
 * BasicAssetData.
 */
package zalmerio.core.assets.generic;

import com.fasterxml.jackson.databind.JsonNode;

import zalmerio.common.assets.config.BasicAssetData;

public class GenericAssetData extends BasicAssetData {
	
	private static final long serialVersionUID = -5006155144703761045L;

	protected JsonNode config;

	public void setConfig(JsonNode config) {
		this.config = config;
	}

	public JsonNode getConfig() {
		return config;
	}

}
