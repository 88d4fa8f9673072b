package zalmerio.eye.knowledge.common;

import java.io.Serializable;

/**
 * A column of the data given to the knowledge adapters: its name and its type ("text", "date",
 * "number" ...).
 */
public class KnowledgeMetaDataColumn implements Serializable {

	private static final long serialVersionUID = -4761193270948385501L;

	protected String name;
	protected String type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String toString() {
		return name + " (" + type + ")";
	}
}
