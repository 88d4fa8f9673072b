package zalmerio.middleware.bl.manager.administration.ftypes.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A field type (ftype) name. Two ftypes with the same name are equal, so sets of ftypes gathered
 * from the cache, the pattern files and the JSON list hold each name once.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Ftype {

	protected String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Ftype)) {
			return false;
		}
		Ftype other = (Ftype) obj;
		return name == null ? other.name == null : name.equals(other.name);
	}
}
