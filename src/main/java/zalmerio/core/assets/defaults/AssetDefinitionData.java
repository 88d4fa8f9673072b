/*
 * Holds the fields of a stored asset definition, which are read by DefaultAssetDefinition to find
 * the implementation class, services and info.
 */
package zalmerio.core.assets.defaults;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import zalmerio.common.assets.AssetRef;
import zalmerio.common.assets.AssetSystemType;
import zalmerio.common.assets.config.AssetMetadata;
import zalmerio.common.assets.config.BasicAssetData;

public class AssetDefinitionData extends BasicAssetData{

	private static final long serialVersionUID = 3793158911403261385L;

	/**
	 * Its type is used as the asset type name by DefaultAssetDefinition.
	 */
	protected AssetMetadata meta = null;
	/**
	 * A fully qualified class name, loaded through the thread's context class loader; it takes
	 * priority over implName.
	 */
	protected String implClass = null;
	protected String implName = null;
	/**
	 * Read by AssetDefinitionAsset.accept; DEFINITION data never passes the system-type rule
	 * there.
	 */
	protected AssetSystemType systemType = null;
	protected AssetRef<AssetDefinitionAsset> parentGroup = null;
	/**
	 * JSON config per service name; DefaultAssetDefinition requests "creatorService" and
	 * "cruderService".
	 */
	protected Map<String, JsonNode> services = null;
	/**
	 * May stay null; DefaultAssetDefinition.addInfo creates it when the first entry is added.
	 */
	protected Map<String, String> info = null;
	
	
	public void setMeta(AssetMetadata meta) {
		this.meta = meta;
	}

	public void setImplClass(String implClass) {
		this.implClass = implClass;
	}

	public void setImplName(String implName) {
		this.implName = implName;
	}

	public void setSystemType(AssetSystemType systemType) {
		this.systemType = systemType;
	}

	public void setParentGroup(AssetRef<AssetDefinitionAsset> parentGroup) {
		this.parentGroup = parentGroup;
	}

	public void setServices(Map<String, JsonNode> services) {
		this.services = services;
	}

	public void setInfo(Map<String, String> info) {
		this.info = info;
	}

	public AssetMetadata getMeta() {
		return meta;
	}

	public String getImplClass() {
		return implClass;
	}

	public String getImplName() {
		return implName;
	}

	public AssetSystemType getSystemType() {
		return systemType;
	}

	public AssetRef<AssetDefinitionAsset> getParentGroup() {
		return parentGroup;
	}

	public Map<String, JsonNode> getServices() {
		return services;
	}

	public Map<String, String> getInfo() {
		return info;
	}

}
