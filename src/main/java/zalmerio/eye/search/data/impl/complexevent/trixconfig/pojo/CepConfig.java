package zalmerio.eye.search.data.impl.complexevent.trixconfig.pojo;

/**
 * The "cep" section of the Trix config: the column queries for the groups, type and name of a
 * complex event, kept as raw text.
 */
public class CepConfig {

	protected String groups;
	protected String type;
	protected String name;

	public String getGroups() {
		return groups;
	}

	public void setGroups(String groups) {
		this.groups = groups;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
