package zalmerio.eye.util.cluster.com.client.producers.data;

import java.util.Properties;

/**
 * A cluster configuration update: the type of configuration changed (for example "Apps" or
 * "Listeners") and the properties that tell the receiving nodes what changed.
 */
public class ClusterConfigurationWrapper {

	protected String type = null;

	protected Properties properties = new Properties();

	public ClusterConfigurationWrapper(String type) {
		super();
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * A null value removes the property, since a message property cannot hold null.
	 */
	public void setProperty(String key, String value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, value);
		}
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}
}
