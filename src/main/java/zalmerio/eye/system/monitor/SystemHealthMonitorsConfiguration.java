/*
 * Builds the list of monitor configurations from the SystemHealthMonitor children of a Monitors
 * element and indexes them by key. A system load clears the key index and rebuilds everything. A
 * user load starts from the configurations already present, and overlays each keyed child onto the
 * one with the same key, or adds a new one. getUserConfiguration writes back only the
 * configurations flagged as user ones.
 */
package zalmerio.eye.system.monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class SystemHealthMonitorsConfiguration {

	public final static String MONITORS_TAG = "Monitors";
	
	protected SystemHealthMonitorConfiguration[] monitorsConfigs = null;
	protected HashMap<String, SystemHealthMonitorConfiguration> keysToConfigs = new HashMap<String, SystemHealthMonitorConfiguration>();
	
	/**
	 * Maps a monitor key to the class name of a specialised configuration, created reflectively; a
	 * key absent here gets the plain SystemHealthMonitorConfiguration.
	 */
	private static HashMap<String, String> keyToMonitorConfigClassKey = new HashMap<String, String>(); 

	static {
		keyToMonitorConfigClassKey.put("monitor_collection", "zalmerio.eye.system.monitor.collection.SystemHealthCollectionMonitorConfiguration");
	}

	public void setConfiguration(Element elem, boolean isUser) {

		ArrayList<SystemHealthMonitorConfiguration> monitorsConfigList = new ArrayList<SystemHealthMonitorConfiguration>();
		// On a system load the list starts empty and the index is cleared, so the previous
		// configurations are dropped entirely.
		if( !isUser ) {
			keysToConfigs.clear();
		} else {
			for(int i = 0; monitorsConfigs != null && i < monitorsConfigs.length; ++i ) {
				monitorsConfigList.add(monitorsConfigs[i]);
			}
		}

		if (elem != null) {

			List<Element> list = XMLUtil.getChildsElementsByTagName(elem, SystemHealthMonitorConfiguration.SYSTEM_HEALTH_MONITOR_TAG);
			for (int i = 0; list != null && i < list.size(); ++i) {
				Element element = list.get(i);
				SystemHealthMonitorConfiguration config = null;

				// DOM getAttribute returns an empty string for a missing attribute, which the
				// length checks below treat as no key.
				String key = element.getAttribute("key");
				// In user mode a child must name an existing or new key; keyless children are
				// skipped. In system mode config stays null here, so every child creates a new
				// entry.
				if (isUser) {
					if (key == null || key.length() == 0) {
						continue;
					}
					config = keysToConfigs.get(key);
				} 

				// For example, a user child keyed "monitor_collection" that was not loaded before
				// creates the collection configuration class and appends it; a key already loaded
				// is updated in place and not appended again.
				if (config == null) {
					
					String classKey = null;
					if(key != null && key.length() > 0 ) {
						classKey = keyToMonitorConfigClassKey.get(key);
					}
					if(classKey == null ) {
						config = new SystemHealthMonitorConfiguration();
					} else{
						config = (SystemHealthMonitorConfiguration)Configurator.createInstance(classKey);
					}
					monitorsConfigList.add(config);
				}

				config.setConfiguration(element, isUser);
				// The index uses the key the configuration reports after reading the element; a
				// later child with the same key replaces the index entry but both stay in the
				// array.
				keysToConfigs.put(config.getKey(), config);
			
			}
		}

		monitorsConfigs = monitorsConfigList.toArray(new SystemHealthMonitorConfiguration[monitorsConfigList.size()]);

	}
	
	
	public Element getUserConfiguration(Document doc) {
		// Returns null only before any configuration was set; otherwise a Monitors element is
		// returned even when no child is added.
		if( monitorsConfigs == null ) {
			return null;
		}

		Element monitorsElem = doc.createElement(MONITORS_TAG);
		if( monitorsElem != null ) {
			for( int i = 0; i < monitorsConfigs.length; ++i ) {
				if( monitorsConfigs[i].isUser() ) {
					Element e = monitorsConfigs[i].getUserConfiguration(doc); 
					if( e != null ) {
						monitorsElem.appendChild(e);
					}
				}
			}
		}
		return monitorsElem;
	}
	
	public SystemHealthMonitorConfiguration[] getMonitorsConfigs() {
		return monitorsConfigs;
	}

	public void setMonitorsConfigs(SystemHealthMonitorConfiguration[] monitorsConfigs) {
		this.monitorsConfigs = monitorsConfigs;
	}
	
	public SystemHealthMonitorConfiguration getConfig(String key) {
		return keysToConfigs.get(key);
	}
	

}
