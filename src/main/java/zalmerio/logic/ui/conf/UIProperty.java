/*
 * Holds one UI setting (id, name, type, key, value and group type) that can fall back to another
 * UIProperty set as its reference. The getKey, getName and getValue getters resolve through that
 * reference, while the getOrig getters return only this object's own fields. The set method copies
 * raw fields, and compareTo orders properties by name.
 */
package zalmerio.logic.ui.conf;

public class UIProperty implements Cloneable, Comparable {
	
	protected String id;
	
	protected String name;
	
	protected String type;
	
	protected String key;
	
	protected String value;
	
	protected String groupType;
	
	protected UIProperty referenceProperty;
	
	public String getId() {
		return this.id;
	}

	public void setId(String value) {
		this.id = value;
	}

	/**
	 * Uses the reference only when this key is null or empty, and the lookup recurses along a
	 * chain of references; for example, "" here with a reference whose key is "color" yields
	 * "color".
	 */
	public String getKey() {
		if ((key == null || key.length()==0) && referenceProperty!=null) 
			return referenceProperty.getKey();
		else
			return getOrigKey();
	}
	
	public String getOrigKey() {
		return this.key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		if ((name == null || name.length()==0) && referenceProperty!=null) 
			return referenceProperty.getName();
		else
			return getOrigName();
	}
	
	public String getOrigName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Unlike key and name, any reference that is set wins, even over a non-empty value of this
	 * object's own.
	 */
	public String getValue() {
		return (referenceProperty==null)? getOrigValue() : referenceProperty.getValue();
	}
	
	public String getOrigValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * The match is exact and case-sensitive, and a null group type makes both isDefault and
	 * isGlobal false.
	 */
	public boolean isDefault() {
		return ((groupType!=null)
				&&(groupType.equals("default")));
	}

	public boolean isGlobal() {
		return ((groupType!=null)
				&&(groupType.equals("global")));
	}

	/**
	 * Object.clone is shallow, so the clone shares the same reference property.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String getGroupType() {
		return groupType;
	}

	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}

	public UIProperty getReferenceProperty() {
		return referenceProperty;
	}

	public void setReferenceProperty(UIProperty referenceProperty) {
		this.referenceProperty = referenceProperty;
	}

	/**
	 * Compares this object's raw name with the other's resolved name: the same reference,
	 * including both being null, gives 0, and a null raw name sorts first; otherwise the resolved
	 * names compare ignoring case, so "alpha" against "Beta" is negative.
	 */
	public int compareTo(Object o) {
		String otherName = ((UIProperty)o).getName(); 
		if (name == otherName) return 0;
		else if (name == null) return -1;
		else if (otherName == null) return 1;
		else return getName().compareToIgnoreCase(otherName);
	}

	/**
	 * Copies the raw name and value and shares the same reference, leaving id, key, type and group
	 * type as they were.
	 */
	public void set(UIProperty property) {
		setName(property.getOrigName());
		setValue(property.getOrigValue());
		setReferenceProperty(property.getReferenceProperty());
	}
}
