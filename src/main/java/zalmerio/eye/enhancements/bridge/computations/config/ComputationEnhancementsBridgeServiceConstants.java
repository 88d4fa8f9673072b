/*
 * Holds the shared, mutable map from config type name to service class name, seeded with the
 * "json" entry when the class loads; the setter replaces the whole map for every caller.
 */
package zalmerio.eye.enhancements.bridge.computations.config;

import java.util.HashMap;
import java.util.Map;

public class ComputationEnhancementsBridgeServiceConstants {
	   protected static Map<String, String> typesToServices = new HashMap<String, String>();
	   static {
		  typesToServices.put("json", "zalmerio.eye.enhancements.bridge.computations.json.JsonComputationEnhancementsBridgeService");
	   }
	public static Map<String, String> getTypesToServices() {
		return typesToServices;
	}
	public static void setTypesToServices(Map<String, String> typesToServices) {
		ComputationEnhancementsBridgeServiceConstants.typesToServices = typesToServices;
	}

}
