package com.zalmerio.redisgraph;

import com.zalmerio.graph.interfaces.GraphEntity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the nodes and edges of a ZalmerioGraph share: an id and properties in the order they were
 * added. Entities with the same class and id are equal.
 */
public abstract class ZalmerioGraphEntity implements GraphEntity {
	private static final long serialVersionUID = 1L;

	protected String id;
	protected Map<String, Object> properties = new LinkedHashMap<String, Object>();

	protected ZalmerioGraphEntity(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public Map<String, Object> getProperties() {
		return properties;
	}

	/**
	 * Takes a copy of the given properties; null leaves none.
	 */
	@Override
	public void setProperties(Map<String, Object> properties) {
		this.properties = new LinkedHashMap<String, Object>();
		if (properties != null) {
			this.properties.putAll(properties);
		}
	}

	@Override
	public void addProperty(String name, Object value) {
		properties.put(name, value);
	}

	@Override
	public void addProperty(Map.Entry<String, Object> property) {
		if (property != null) {
			properties.put(property.getKey(), property.getValue());
		}
	}

	@Override
	public Object removeProperty(String name) {
		return properties.remove(name);
	}

	@Override
	public Object getValue(String name) {
		return properties.get(name);
	}

	@Override
	public String getValueAsString(String name) {
		Object value = properties.get(name);
		return value == null ? null : value.toString();
	}

	@Override
	public Integer getValueAsInt(String name) {
		Object value = properties.get(name);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof String) {
			try {
				return Integer.valueOf(((String) value).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		String otherId = ((ZalmerioGraphEntity) obj).id;
		return id == null ? otherId == null : id.equals(otherId);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [id=" + id + ", properties=" + properties + "]";
	}
}
