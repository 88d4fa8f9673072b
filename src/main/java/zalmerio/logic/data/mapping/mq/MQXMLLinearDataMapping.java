package zalmerio.logic.data.mapping.mq;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Maps MQ XML messages to the data sources (log browsers) they belong to. Each key names, for one
 * data source (its reference id), elements of the message - optionally an attribute of each -
 * with the value they must have, plus message meta data properties that must match. A message
 * belongs to every data source whose key matches it.
 */
public class MQXMLLinearDataMapping implements Cloneable {

	private static final Logger log = Logger.getLogger(MQXMLLinearDataMapping.class);

	/**
	 * One key: arrays aligned by position (element name, attribute name or null for the element
	 * text, required value or null for "present"), the data source reference and the meta data
	 * properties.
	 */
	public static class MapKey {
		public String[] elementsName;
		public String[] attributesName;
		public String[] values;
		public String ref;
		public Properties metaDataProp;

		public MapKey(String[] elementsName, String[] attributesName, String[] values, String ref, Properties metaDataProp) {
			this.elementsName = elementsName == null ? new String[0] : elementsName;
			this.attributesName = attributesName == null ? new String[this.elementsName.length] : attributesName;
			this.values = values == null ? new String[this.elementsName.length] : values;
			this.ref = ref;
			this.metaDataProp = metaDataProp;
		}

		/**
		 * True when every element (and attribute) of the key is found in the message with the
		 * required value, and every meta data property equals the message property.
		 */
		public boolean matches(Element message, Properties messageProperties) {
			for (int i = 0; i < elementsName.length; i++) {
				Element e = findElement(message, elementsName[i]);
				if (e == null) {
					return false;
				}
				String attr = i < attributesName.length ? attributesName[i] : null;
				String actual;
				if (attr != null && attr.length() > 0) {
					actual = e.hasAttribute(attr) ? e.getAttribute(attr) : null;
				} else {
					actual = e.getTextContent();
				}
				if (actual == null) {
					return false;
				}
				String required = i < values.length ? values[i] : null;
				if (required != null && !required.equals(actual.trim())) {
					return false;
				}
			}
			if (metaDataProp != null && !metaDataProp.isEmpty()) {
				if (messageProperties == null) {
					return false;
				}
				for (Map.Entry<Object, Object> entry : metaDataProp.entrySet()) {
					String value = messageProperties.getProperty((String) entry.getKey());
					if (value == null || !value.equals(entry.getValue())) {
						return false;
					}
				}
			}
			return true;
		}

		protected static Element findElement(Element root, String name) {
			if (root == null || name == null) {
				return null;
			}
			if (name.equals(root.getTagName())) {
				return root;
			}
			NodeList list = root.getElementsByTagName(name);
			return list.getLength() > 0 ? (Element) list.item(0) : null;
		}

		protected MapKey copy() {
			return new MapKey(elementsName.clone(), attributesName.clone(), values.clone(), ref,
					metaDataProp == null ? null : (Properties) metaDataProp.clone());
		}

		public String toString() {
			return "MapKey [ref=" + ref + ", elements=" + java.util.Arrays.toString(elementsName) + "]";
		}
	}

	protected Set<MapKey> keys = new LinkedHashSet<MapKey>();

	public void addKeyMap(String[] elementsName, String[] attributesName, String[] values, String ref, Properties metaDataProp) {
		keys.add(new MapKey(elementsName, attributesName, values, ref, metaDataProp));
	}

	/**
	 * Removes every key of the given data source.
	 */
	public void removeKeyByReference(String ref) {
		for (Iterator<MapKey> it = keys.iterator(); it.hasNext();) {
			MapKey key = it.next();
			if (ref == null ? key.ref == null : ref.equals(key.ref)) {
				it.remove();
			}
		}
	}

	/**
	 * The first key of the given data source, or null.
	 */
	public MapKey getKeyByReference(String ref) {
		for (MapKey key : keys) {
			if (ref == null ? key.ref == null : ref.equals(key.ref)) {
				return key;
			}
		}
		return null;
	}

	public Set getKeysSet() {
		return keys;
	}

	/**
	 * Replaces the keys of this mapping with those of the other one, so holders of this object
	 * see the new keys.
	 */
	public synchronized void set(MQXMLLinearDataMapping other) {
		Set<MapKey> newKeys = new LinkedHashSet<MapKey>();
		if (other != null) {
			newKeys.addAll(other.keys);
		}
		keys = newKeys;
	}

	/**
	 * The references of the data sources the message belongs to; an empty array when none.
	 */
	public String[] getDataSources(Element message, Properties messageProperties) {
		List<String> result = new ArrayList<String>();
		for (MapKey key : keys) {
			try {
				if (key.matches(message, messageProperties) && key.ref != null && !result.contains(key.ref)) {
					result.add(key.ref);
				}
			} catch (RuntimeException e) {
				log.error("Failed to match MQ message with mapping key " + key, e);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * A copy whose keys can be changed without changing this mapping; null if the copy fails.
	 */
	public Object clone() {
		try {
			MQXMLLinearDataMapping result = (MQXMLLinearDataMapping) super.clone();
			result.keys = new LinkedHashSet<MapKey>();
			for (MapKey key : keys) {
				result.keys.add(key.copy());
			}
			return result;
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone MQ data mapping", e);
			return null;
		}
	}
}
