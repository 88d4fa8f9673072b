/*
 * Stores named field values in scopes, each chained to an optional parent mapper. Reads check the
 * local map first and then walk up the parents. set writes into the nearest scope that already
 * holds the key and otherwise creates the key locally, while setNew always writes locally and so
 * can shadow an ancestor. The local map is created on the first write.
 */
package zalmerio.eye.workflow.helpers;

import java.util.HashMap;

public class FieldMapper {
	protected FieldMapper parentMapper;
	protected HashMap map;

	public FieldMapper() {
		this(null);
	}

	public FieldMapper(FieldMapper parentMapper) {
		setParentMapper(parentMapper);
	}

	public FieldMapper getParentMapper() {
		return parentMapper;
	}

	public void setParentMapper(FieldMapper parentMapper) {
		this.parentMapper = parentMapper;
	}

	public Object get(String key) {
		// containsKey is used so that a key stored with a null value still ends the search here
		// and does not fall through to the parent.
		if (map != null && map.containsKey(key))
			return map.get(key);
		if (parentMapper != null)
			return parentMapper.get(key);
		return null;
	}
	
	public boolean isContain(String key) {
		return (map != null && map.containsKey(key))
				|| (parentMapper != null && parentMapper.isContain(key));
	}

	public void set(String key, Object value) {
		if (map != null && map.containsKey(key))
			map.put(key, value);
		else if (parentMapper != null && parentMapper.isContain(key))
			parentMapper.set(key, value);
		else {
			setNew(key, value);
		}
	}

	public void setNew(String key, Object value) {
		if (map == null)
			map = new HashMap();
		map.put(key, value);
	}

	public void setProperty(String key, String value) {
		set(key, value);
	}

	public void setNewProperty(String key, String value) {
		setNew(key, value);
	}

	public String getProperty(String key) {
		return (String) get(key);
	}

	public void dispose() {
		if (map != null)
			map.clear();
		map = null;
		parentMapper = null;
	}
}
