package zalmerio.middleware.bl.commons;

import java.io.Serializable;

/**
 * Base of the models shown in the manager views: an id, a name, a description and the selected
 * flag of the view. The type reported for the UI is the node type unless a subclass keeps a type
 * of its own. equals and hashCode use id, name and description.
 */
public class PlainModel implements Serializable {

	private static final long serialVersionUID = -1529745618802234675L;

	protected String id;
	protected String name;
	protected String description;
	protected String nodeType;
	protected boolean selected;

	public PlainModel() {
	}

	public PlainModel(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public PlainModel(String id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public String getType() {
		return getNodeType();
	}

	public void setType(String type) {
		setNodeType(type);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PlainModel other = (PlainModel) obj;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
}
