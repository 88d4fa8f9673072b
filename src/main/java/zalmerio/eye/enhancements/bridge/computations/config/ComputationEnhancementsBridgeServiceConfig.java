/*
 * Configuration for one computation bridge service, read from JSON where the "type" property picks
 * the subclass ("json" maps to the JSON config, and a missing type falls back to this class) and
 * stays visible as the type field. createService turns the config into a live service: it resolves
 * a class name, builds an instance by name through Configurator, and hands itself to that service.
 * Empty values are left out when the config is written back out as JSON.
 */
package zalmerio.eye.enhancements.bridge.computations.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import zalmerio.eye.enhancements.bridge.computations.AbstractComputationEnhancementsBridgeService;
import zalmerio.eye.enhancements.bridge.computations.json.ComputationJsonBridgeServiceConfig;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.StringUtil;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", visible = true, defaultImpl = ComputationEnhancementsBridgeServiceConfig.class)
@JsonSubTypes({
  @JsonSubTypes.Type(value =ComputationJsonBridgeServiceConfig.class, name ="json")
        })
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ComputationEnhancementsBridgeServiceConfig {
	
	protected String type = null;
	protected String key = null;
	protected String serviceClass = null;
	protected boolean enabled = true;
	protected boolean printPerformance = false;
	
	public ComputationEnhancementsBridgeServiceConfig() {
		super();
	}
	
	public ComputationEnhancementsBridgeServiceConfig(String type) {
		super();
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getServiceClass() {
		return serviceClass;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isPrintPerformance() {
		return printPerformance;
	}

	public void setPrintPerformance(boolean printPerformance) {
		this.printPerformance = printPerformance;
	}

	public void setServiceClass(String serviceClass) {
		this.serviceClass = serviceClass;
	}

	// Resolution order: an explicit serviceClass wins; otherwise the type is looked up in the
	// shared type-to-class map, so a config with type "json" and no serviceClass yields the JSON
	// service class name. Returns null when neither source gives a name, and the cast throws
	// ClassCastException if the created object is not a bridge service.
	public AbstractComputationEnhancementsBridgeService createService() {
		AbstractComputationEnhancementsBridgeService result = null;
		
		String serviceClass = getServiceClass();
		if(StringUtil.isEmpty(serviceClass)) {
			serviceClass = ComputationEnhancementsBridgeServiceConstants.getTypesToServices().get(getType());
		}
		
		if(StringUtil.isNotEmpty(serviceClass)) {
			result = (AbstractComputationEnhancementsBridgeService)Configurator.createInstance(serviceClass);
		}
		
		if(result != null) {
			result.setConfig(this);
		}
		
		return result;
	}
	
	

}
