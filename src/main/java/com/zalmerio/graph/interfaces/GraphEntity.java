package com.zalmerio.graph.interfaces;

import java.io.Serializable;
import java.util.Map;

/**
 * A node or an edge of a graph: an id and named properties.
 */
public interface GraphEntity extends Serializable {

	public String getId();

	public void setId(String id);

	public Map<String, Object> getProperties();

	public void setProperties(Map<String, Object> properties);

	public void addProperty(String name, Object value);

	public void addProperty(Map.Entry<String, Object> property);

	public Object removeProperty(String name);

	public Object getValue(String name);

	/**
	 * The property's value as text, null when it is missing.
	 */
	public String getValueAsString(String name);

	/**
	 * The property's value as a number, null when it is missing or not a number.
	 */
	public Integer getValueAsInt(String name);
}
