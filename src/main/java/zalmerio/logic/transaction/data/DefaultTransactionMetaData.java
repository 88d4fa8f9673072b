package zalmerio.logic.transaction.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import zalmerio.logic.transaction.model.TransactionMetaData;

/**
 * The default {@link TransactionMetaData}: named string properties of a transaction. A new
 * transaction model starts with an empty one.
 */
public class DefaultTransactionMetaData implements TransactionMetaData, Serializable {

	private static final long serialVersionUID = 2874153317606021945L;

	protected Properties properties = new Properties();

	public DefaultTransactionMetaData(){
		super();
	}

	/**
	 * The property names, sorted.
	 */
	public Collection getKeys() {
		ArrayList keys = new ArrayList(properties.stringPropertyNames());
		Collections.sort(keys);
		return keys;
	}

	public String getProperty(String name) {
		if (name == null) {
			return null;
		}
		return properties.getProperty(name);
	}

	/**
	 * A null value removes the property.
	 */
	public void setProperty(String name, String value) {
		if (name == null) {
			return;
		}
		if (value == null) {
			properties.remove(name);
		} else {
			properties.setProperty(name, value);
		}
	}

	/**
	 * The properties as "name=value" pairs in name order, separated by ";", e.g. "host=a;user=b";
	 * an empty string when there are none.
	 */
	public String getMetaDataAsString() {
		StringBuffer buffer = new StringBuffer();
		Collection keys = getKeys();
		for (Object key : keys) {
			if (buffer.length() > 0) {
				buffer.append(";");
			}
			buffer.append(key).append("=").append(properties.getProperty((String)key));
		}
		return buffer.toString();
	}

	public String toString() {
		return getMetaDataAsString();
	}
}
