/*
 * Holds arbitrary UI preference key/value pairs in a single map that Jackson writes and reads as
 * top-level JSON properties through the any-getter and any-setter. getObjByKey and getPrefs are
 * marked JsonIgnore, so the map contents appear only once in the JSON.
 */
package zalmerio.middleware.bl.commons.core.pojo;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UIPrefs implements Serializable, Cloneable {
	
	public static final String LABEL_ATT = "label";
	public static final String UI_PREFS_ATT = "uiprefs";
	
	private static final long serialVersionUID = 454421686642218111L;
	protected Map<String, Object> prefs;

	public UIPrefs() {
		prefs = new HashMap<String, Object>();
	}

	@JsonAnyGetter
	public Map<String, Object> any() {
		return prefs;
	}

	@JsonAnySetter
	public void set(String name, Object value) {
		prefs.put(name, value);
	}
	
	@JsonIgnore
	public Object getObjByKey(String _key) {
		if (prefs.containsKey(_key)) {
			return prefs.get(_key);
		}
		return null;
	}

	/**
	 * Equality depends only on the contents of the prefs map.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof UIPrefs))
			return false;
		UIPrefs other = (UIPrefs) obj;
		if (prefs == null) {
			if (other.prefs != null)
				return false;
		} else if (!prefs.equals(other.prefs))
			return false;
		return true;
	}

	@JsonIgnore
	public Map<String, Object> getPrefs() {
		return prefs;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
