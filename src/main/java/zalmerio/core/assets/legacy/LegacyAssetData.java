/*
 * Holds a legacy asset's raw JSON config with an optional implementation name and class;
 * LegacyAsset.getLegacyObject reads implClass and config to build the legacy object.
 */
package zalmerio.core.assets.legacy;

import com.fasterxml.jackson.databind.JsonNode;

import zalmerio.common.assets.config.BasicAssetData;

/**
 * 
 * Legacy Asset data support execution of generic Object via implClass json load
 *
 */
public class LegacyAssetData extends BasicAssetData{

	private static final long serialVersionUID = -7243869792900583151L;


	protected JsonNode config;
	
	/**
	 * Stored and returned only; LegacyAsset does not read it.
	 */
	protected String implName;
	
	/**
	 * When null, LegacyAsset falls back to the config's implClass entry.
	 */
	protected String implClass;

	
	public void setConfig(JsonNode config) {
		this.config = config;
	}

	public void setImplName(String implName) {
		this.implName = implName;
	}

	public void setImplClass(String implClass) {
		this.implClass = implClass;
	}

	public JsonNode getConfig() {
		return config;
	}
	
	public String getImplName() {
		return implName;
	}

	public String getImplClass() {
		return implClass;
	}
	
}
