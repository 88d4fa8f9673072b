/*
 * Data of a core action asset: implementation name and class strings plus the JSON action
 * description that AssetCoreAction.createAction deserialises.
 */
package zalmerio.core.assets.services.actions;

import com.fasterxml.jackson.databind.JsonNode;

import zalmerio.common.assets.config.BasicAssetData;

/**
 * 
 * Data to load asset Action
 *
 */
public class AssetCoreActionData extends BasicAssetData {
	
	private static final long serialVersionUID = -2948649867721855883L;
	
	protected String implClass = null;
	
	protected String implName = null;
	
	/**
	 * Must contain an implClass entry for AssetCoreAction to build an action; the implClass string
	 * field is not consulted for that.
	 */
	protected JsonNode action;

	
	public void setImplClass(String implClass) {
		this.implClass = implClass;
	}
	
	public void setImplName(String implName) {
		this.implName = implName;
	}

	public void setAction(JsonNode config) {
		this.action = config;
	}

	
	public String getImplClass() {
		return implClass;
	}

	public String getImplName() {
		return implName;
	}
	
	public JsonNode getAction() {
		return action;
	}

}
