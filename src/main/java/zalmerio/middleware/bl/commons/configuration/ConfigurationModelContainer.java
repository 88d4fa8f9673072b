/*
 * Holds a collection of model configurations under the "definition" property, as a JSON wrapper
 * for several definitions.
 */
package zalmerio.middleware.bl.commons.configuration;

import java.util.Collection;

public class ConfigurationModelContainer {
	Collection<ModelConfiguration> definition;

	public Collection<ModelConfiguration> getDefinition() {
		return definition;
	}

	public void setDefinition(Collection<ModelConfiguration> definition) {
		this.definition = definition;
	}
}
