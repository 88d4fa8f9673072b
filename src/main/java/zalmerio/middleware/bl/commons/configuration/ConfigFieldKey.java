package zalmerio.middleware.bl.commons.configuration;

/**
 * Keys looked up through ModelConfiguration.getFieldName; each constant's name is the map key.
 */
public enum ConfigFieldKey {
	id, name, type; 
}
