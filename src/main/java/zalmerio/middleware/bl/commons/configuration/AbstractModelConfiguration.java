/*
 * Serves as the polymorphic base for model configurations read from JSON: Jackson reads the "type"
 * property to pick the concrete class. It maps "multitable" to MultiTableModelConfiguration and
 * every other listed name, "tree" included, to ModelConfiguration.
 */
package zalmerio.middleware.bl.commons.configuration;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, property="type")
@JsonSubTypes({
	@JsonSubTypes.Type(value = ModelConfiguration.class, name = "table"),
	@JsonSubTypes.Type(value = ModelConfiguration.class, name = "list"),
	@JsonSubTypes.Type(value = ModelConfiguration.class, name = "none"),
	@JsonSubTypes.Type(value = ModelConfiguration.class, name = "tree"),
	@JsonSubTypes.Type(value = ModelConfiguration.class, name = "list"), 
	@JsonSubTypes.Type(value = ModelConfiguration.class, name = "form"),
	@JsonSubTypes.Type(value = MultiTableModelConfiguration.class, name = "multitable")}) 

public abstract class AbstractModelConfiguration {
}
