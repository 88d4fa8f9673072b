package zalmerio.middleware.bl.commons.configuration;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Base of the display settings a view carries (for a table view: paging, selection, sorting).
 * The "type" property names the kind; a config without one is read as a table config, the only
 * kind there is.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = TableConfig.class)
@JsonSubTypes({
	@JsonSubTypes.Type(value = TableConfig.class, name = TableConfig.TYPE),
})
public abstract class Config {

}
