package zalmerio.logic.ui.conf;

/**
 * One value offered for a paradigm information key (ParadigmInfo groups them by key): its name,
 * description and value, and whether it is the key's default.
 */
public class ParadigmInfoProperty {
	
	protected String name;
	
	protected String description;
	
	protected String key;
	
	protected String value;
	
	protected boolean isDefault = false;

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getKey() {
		return this.key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isDefault() {
		return this.isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public String toString() {
		return (name != null && name.length() > 0) ? name : value;
	}
}
