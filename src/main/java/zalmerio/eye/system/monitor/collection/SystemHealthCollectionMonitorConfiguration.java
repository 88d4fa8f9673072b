/*
 * Holds a collection monitor's configuration: a list of collection group configurations and a set
 * of data-integrity properties. Both are read from an XML element and written back as user
 * configuration. setConfiguration rebuilds the group list and an id-keyed map from child elements.
 * The set and remove methods keep the list and the map in step and re-sort the list by lower-cased
 * name. The data-integrity getters pass straight through to one shared properties object.
 */
package zalmerio.eye.system.monitor.collection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.system.health.SystemHealthPercentage;
import zalmerio.eye.system.health.SystemHealthPropertiesConfiguration;
import zalmerio.eye.system.health.SystemHealthPropertyConfiguration;
import zalmerio.eye.system.health.collection.SystemHealthCollectionGroupConfiguration;
import zalmerio.eye.system.monitor.SystemHealthMonitorConfiguration;
import zalmerio.eye.util.XMLUtil;

public class SystemHealthCollectionMonitorConfiguration extends SystemHealthMonitorConfiguration {
	/**
	 * Used both to find the element when reading and to create it when writing, so both directions
	 * use the same tag.
	 */
	public static final String DATA_INTEGRITY_PROPERTIES_TAG = "DataIntegrityProperties";
	
	
	/**
	 * Null until configured or until a group is added, and set back to null when the last group is
	 * removed. The mutating methods and the getter keep it in name order.
	 */
	protected List<SystemHealthCollectionGroupConfiguration> collectionGroupsConfig = null;
	/**
	 * Id lookup for the list; when two groups share an id, which entry the map holds depends on
	 * the method that last touched it.
	 */
	protected HashMap<String, SystemHealthCollectionGroupConfiguration> collectionGroupsConfigMap = null;
	/**
	 * Created eagerly so the delegating getters below need no null check.
	 */
	protected SystemHealthPropertiesConfiguration dataIntegrityProperties = new SystemHealthPropertiesConfiguration();
	
	@Override
	public void setConfiguration(Element elem, boolean isUser) {
		super.setConfiguration(elem, isUser);
		
		ArrayList<SystemHealthCollectionGroupConfiguration> collectionGroupsList = new ArrayList<SystemHealthCollectionGroupConfiguration>();
		// On a user pass the groups already loaded are kept and the user's groups are appended
		// after them; on a non-user pass the list starts empty and replaces earlier groups.
		if (isUser){
			for (int i=0; collectionGroupsConfig != null && i<collectionGroupsConfig.size(); i++){
				collectionGroupsList.add(collectionGroupsConfig.get(i));
			}
		}
		
		List<Element> list = XMLUtil.getChildsElementsByTagName(elem, "CollectionGroupConfiguration");
		for (int i=0; i<list.size(); i++){
			Element element = list.get(i);
			SystemHealthCollectionGroupConfiguration collectionGroup = new SystemHealthCollectionGroupConfiguration();
			collectionGroup.setConfiguration(element, isUser);
			collectionGroupsList.add(collectionGroup);
		}
		this.collectionGroupsConfig = collectionGroupsList;
		// Rebuilt from scratch. If two groups share an id, put keeps the later one, so a user
		// group appended after an earlier group with the same id wins in lookups while both stay
		// in the list.
		this.collectionGroupsConfigMap = new HashMap<String, SystemHealthCollectionGroupConfiguration>();
		for (int i=0; i<collectionGroupsList.size(); i++){
			SystemHealthCollectionGroupConfiguration collectionGroupConfig = collectionGroupsList.get(i);
			this.collectionGroupsConfigMap.put(collectionGroupConfig.getId(), collectionGroupConfig);
		}
		
		Element dataIntegrityPropertiesElem = XMLUtil.getElementByTagName(elem, DATA_INTEGRITY_PROPERTIES_TAG);
		if (dataIntegrityPropertiesElem != null){
			// The inherited isCustom flag is copied onto the properties before they parse the
			// element; when no such element exists, the properties keep whatever they held before.
			dataIntegrityProperties.setCustom(isCustom);
			dataIntegrityProperties.setConfiguration(dataIntegrityPropertiesElem, isUser);
		}
	}

	/**
	 * Starts from the base element and appends each group marked as user whose own configuration
	 * element is non-null, followed by a data-integrity element.
	 */
	public Element getUserConfiguration(Document doc) {
		Element elem = super.getUserConfiguration(doc);
		
		if (collectionGroupsConfig != null){
			for (int i=0; i<collectionGroupsConfig.size(); i++){
				if (collectionGroupsConfig.get(i).isUser()){
					Element e = collectionGroupsConfig.get(i).getConfiguration(doc);
					if (e != null){
						elem.appendChild(e);
					}
				}
			}
		}
		// The field is initialised at construction and not reassigned here, so this element is
		// normally written on every call.
		if (dataIntegrityProperties != null){
			Element dataIntegrityPropertiesElem = doc.createElement(DATA_INTEGRITY_PROPERTIES_TAG);
			dataIntegrityProperties.updateConfiguration(doc, dataIntegrityPropertiesElem);
			elem.appendChild(dataIntegrityPropertiesElem);
		}
		
		return elem;
	}

	/**
	 * Sorts in place before returning. The caller gets the live list, which is null when no groups
	 * exist.
	 */
	public List<SystemHealthCollectionGroupConfiguration> getCollectionGroupsConfig(){
		sortCollectionGroupsConfig();
		return this.collectionGroupsConfig;
	}
	
	/**
	 * Returns null for a null id, when no groups are configured, or when the id is unknown.
	 */
	public SystemHealthCollectionGroupConfiguration getCollectionGroupConfig(String id){
		if ((id != null) && (this.collectionGroupsConfigMap != null) ){
			return this.collectionGroupsConfigMap.get(id);
		}
		return null;
	}

	/**
	 * Replaces the first group with the same id in place or appends the new one, updates the map
	 * either way, then re-sorts.
	 */
	public void setCollectionGroupConfig(SystemHealthCollectionGroupConfiguration collectionGroupConfiguration) {
		if (this.collectionGroupsConfig == null){
			this.collectionGroupsConfig = new ArrayList<SystemHealthCollectionGroupConfiguration>();
			this.collectionGroupsConfigMap = new HashMap<String, SystemHealthCollectionGroupConfiguration>();
		}
		boolean foundConfig = false;
		for (int i=0; i<this.collectionGroupsConfig.size(); i++){
			if (this.collectionGroupsConfig.get(i).getId().equals(collectionGroupConfiguration.getId())){
				foundConfig = true;
				this.collectionGroupsConfig.set(i, collectionGroupConfiguration);
				this.collectionGroupsConfigMap.put(collectionGroupConfiguration.getId(), collectionGroupConfiguration);
				break;
			}
		}
		if (!foundConfig){
			this.collectionGroupsConfig.add(collectionGroupConfiguration);
			this.collectionGroupsConfigMap.put(collectionGroupConfiguration.getId(), collectionGroupConfiguration);
		}
		sortCollectionGroupsConfig();
	}

	public void removeCollectionGroupConfig(String collectionGroupConfigurationId) {
		if (this.collectionGroupsConfig != null){
			// Scanning from the end removes only the last group with that id. Example: for [A(id
			// x), B(id x)], removing x drops B, and the loop below points the map back at A so
			// lookups still find a group.
			for (int i=this.collectionGroupsConfig.size()-1; i >= 0; i--){
				if (this.collectionGroupsConfig.get(i).getId().equals(collectionGroupConfigurationId)){
					this.collectionGroupsConfig.remove(i);
					this.collectionGroupsConfigMap.remove(collectionGroupConfigurationId);
					for (SystemHealthCollectionGroupConfiguration remaining : this.collectionGroupsConfig){
						if (remaining.getId().equals(collectionGroupConfigurationId)){
							this.collectionGroupsConfigMap.put(collectionGroupConfigurationId, remaining);
						}
					}
					break;
				}
			}
			// An empty list reverts both fields to null, the unconfigured state, so lookups return
			// null and setCollectionGroupConfig recreates them.
			if (this.collectionGroupsConfig.size() == 0){
				this.collectionGroupsConfig = null;
				this.collectionGroupsConfigMap = null;
				return;
			}
			sortCollectionGroupsConfig();
		}
	}

	/**
	 * Orders by lower-cased name, so "alpha" comes before "Beta". Collections.sort is stable, so
	 * groups with equal names keep their relative order.
	 */
	private void sortCollectionGroupsConfig(){
		if ((this.collectionGroupsConfig != null) && (this.collectionGroupsConfig.size() > 1)){
			Collections.sort(this.collectionGroupsConfig, new Comparator<SystemHealthCollectionGroupConfiguration>(){
				@Override
				public int compare(SystemHealthCollectionGroupConfiguration o1, SystemHealthCollectionGroupConfiguration o2) {
					String n1 = o1.getName().toLowerCase();
					String n2 = o2.getName().toLowerCase();
					return n1.compareTo(n2);
				}    
			});
		}
	}
	
	/**
	 * This and the following methods delegate to dataIntegrityProperties with no logic of their
	 * own; defaults and parsing are those of SystemHealthPropertiesConfiguration.
	 */
	public boolean containsDataIntegrityProperty(String key) {
		return dataIntegrityProperties.containsProperty(key);
	}
	
	public String getDataIntegrityProperty(String key, String defaultValue) {
		return dataIntegrityProperties.getProperty(key, defaultValue);
	}
	
	public String getDataIntegrityPropertyDisplayName(String key){
		return dataIntegrityProperties.getPropertyDisplayName(key);
	}
	
	public String getDataIntegrityProperty(String key) {
		return dataIntegrityProperties.getProperty(key);
	}
	
	public int getDataIntegrityPropertyAsInt(String key, int defaultValue) {
		return dataIntegrityProperties.getPropertyAsInt(key, defaultValue);
	}
	
	public long getDataIntegrityPropertyAsLong(String key, long defaultValue) {
		return dataIntegrityProperties.getPropertyAsLong(key, defaultValue);
	}
	
	public double getDataIntegrityPropertyAsDouble(String key, double defaultValue) {
		return dataIntegrityProperties.getPropertyAsDouble(key, defaultValue);
	}

	public long getDataIntegrityPropertyAsTime(String key, String defaultValue) {
		return dataIntegrityProperties.getPropertyAsTime(key, defaultValue);
	}
	
	public boolean getDataIntegrityPropertyAsBoolean(String key, boolean defaultValue) {
		return dataIntegrityProperties.getPropertyAsBoolean(key, defaultValue);
	}
	
	public SystemHealthPercentage getDataIntegrityPropertyAsPercentage(String key) {
		return dataIntegrityProperties.getPropertyAsPercentage(key);
	}
	
	public double getDataIntegrityPropertyAsPercentageDouble(String key, double defaultValue){
		return dataIntegrityProperties.getPropertyAsPercentageDouble(key, defaultValue);
	}

	public SystemHealthPropertyConfiguration[] getDataIntegrityPropertiesConfig() {
		return dataIntegrityProperties.getPropertiesConfig();
	}
	
	public SystemHealthPropertyConfiguration[] getDataIntegrityPropertiesConfigWithSuffix(String suffix) {
		return dataIntegrityProperties.getPropertiesConfigWithSuffix(suffix);
	}
	
	public SystemHealthPropertyConfiguration getDataIntegrityPropertyConfig(String key) {
		return dataIntegrityProperties.getPropertyConfig(key);
	}
	
}
