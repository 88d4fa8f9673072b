/*
 * A two-level map of UIProperty objects, first by type and then by key or by id, which is chosen
 * once at construction. While checkForDefaults is on, which it is from construction, a lookup that
 * misses falls back to the defaults held by the shared UIPreferences instance. The bulk getters
 * copy values into new HashSets.
 */
package zalmerio.logic.ui.conf;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class UIProperties implements Cloneable{
	protected HashMap uiProperties = new HashMap();
	/**
	 * When true, entries are filed under getId(); otherwise they are filed under getKey().
	 */
	protected boolean useKeyById;
	protected boolean checkForDefaults;
	
	public UIProperties() {
		this(false);
	}
	
	public UIProperties(boolean useKeyById) {
		this.useKeyById = useKeyById;
		checkForDefaults = true;
	}
	
	/**
	 * A property is dropped without notice if its type or its chosen key is null, and a later
	 * property with the same type and key replaces the earlier one.
	 */
	public void addProperty(UIProperty property) {
		if(property != null) {
			String type = property.getType();
			if(type != null) {
				HashMap map = (HashMap) uiProperties.get(type);
				if(map == null) {
					map = new HashMap();
					uiProperties.put(type, map);
				}
				String key = (useKeyById) ? property.getId() : property.getKey();
				if(key != null) {
					map.put(key, property);
				}
			}
		}
	} 
	
	/**
	 * A null type or key skips the local lookup but still reaches the default fallback with the
	 * same arguments.
	 */
	public UIProperty getProperty(String type, String key) {
		UIProperty result = null;
		if((type != null) && (key != null)) {
			HashMap map = (HashMap) uiProperties.get(type);
			if(map != null) {
				result = (UIProperty) map.get(key);
			}
		}
		
		if(result == null && checkForDefaults) {
			if(UIPreferences.getInstance().getDefaultProperies() != null) {
				result = UIPreferences.getInstance().getDefaultProperies().getProperty(type, key);
			}
		}
		
		return result;
	}
	
	public void removeGlobalProperty(String type, String key) {
		if((type != null) && (key != null)) {
			HashMap map = (HashMap) uiProperties.get(type);
			if(map != null) {
				map.remove(key);
			}
		}
	}
	
	public Collection getAllProperties() {
		HashSet set  = new HashSet();
		Iterator iter = uiProperties.values().iterator();
		while(iter.hasNext()) {
			HashMap map = (HashMap) iter.next();
			set.addAll(map.values());
		}
		
		return set;
	}
	
	public Collection getAllProperties(String type) {
		if( type == null) {
			return getAllProperties();
		} else {
			HashSet set  = new HashSet();
			HashMap map = (HashMap) uiProperties.get(type);
			if(map != null) {
				set.addAll(map.values());
			}
			return set;
		}
	}
	
	/**
	 * Filters by getKey() even when the map is keyed by id, so this gathers every property of the
	 * type that shares one key.
	 */
	public Collection getAllProperties(String type, String key) {
		if(key == null ) {
			return getAllProperties(type);
		} else {
			HashSet set  = new HashSet();
			HashMap map = (HashMap) uiProperties.get(type);
			if(map != null) {
				Iterator iter = map.values().iterator();
				while(iter.hasNext()) {
					UIProperty property = (UIProperty) iter.next();
					if(key.equals(property.getKey())) {
						set.add(property);
					}
				}
			}
			return set;
		}
	}

	/**
	 * Only the outer map is copied; the per-type maps and the properties are shared, so a change
	 * within an existing type shows in both objects.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		UIProperties result = (UIProperties) super.clone();
		result.uiProperties = (HashMap) uiProperties.clone();
		return result;
	}
	
	/**
	 * Sorts a new array with Arrays.sort, which needs mutually Comparable elements; the collection
	 * itself is left unchanged.
	 */
	public UIProperty[] getSortedProperties(Collection col) {
		UIProperty[] prop = (UIProperty[]) col.toArray(new UIProperty[col.size()]);
		Arrays.sort(prop);
		
		return prop;
	}

	public boolean isCheckForDefaults() {
		return checkForDefaults;
	}

	public void setCheckForDefaults(boolean checkForDefaults) {
		this.checkForDefaults = checkForDefaults;
	}
}
