/*
 * Base principal identified solely by its name: equals and hashCode use only the name, while
 * compareTo orders case-insensitively by display name, so sorting and equality rest on different
 * fields. The constructors chain down to the three-argument form, which marks each new principal
 * editable, deletable and not temporary.
 */
package zalmerio.eye.entities;

import java.security.Principal;

public class ZalmerioPrincipal implements
		Principal, Comparable, Cloneable {
	protected String name;
	protected String displayName;
	protected String desc;
	protected boolean isTemporery;

	protected boolean isDeletable;
	protected boolean isEditable;

	public ZalmerioPrincipal() {
		// The default principal has an empty name, which also becomes its display name.
		this("");
	}

	public ZalmerioPrincipal(String name) {
		this(name, name);
	}

	public ZalmerioPrincipal(String name, String displayName) {
		this(name, displayName, "");
	}

	public ZalmerioPrincipal(String name, String displayName, String description) {
		isTemporery = false;
		isDeletable = true;
		isEditable = true;

		setName(name);
		setDisplayName(displayName);
		setDescription(description);
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean equals(Object another) {
		if (another instanceof ZalmerioPrincipal) {
			// Only the name is compared, so principals of different subclasses with the same name
			// are equal, for example a user and a group both named staff.
			return (name.equals(((ZalmerioPrincipal) another).name));
		} else {
			return false;
		}
	}

	public String toString() {
		return (getName());
	}

	public int hashCode() {
		return (name.hashCode());
	}

	public String getName() {
		return (name);
	}

	public int compareTo(Object obj) {
		// Any argument that is not a principal gives -1, placing this principal before it.
		if (obj instanceof ZalmerioPrincipal) {
			ZalmerioPrincipal principal = (ZalmerioPrincipal) obj;
			return (getDisplayName().toLowerCase().compareTo(principal
					.getDisplayName().toLowerCase()));
		} else
			return (-1);
	}

	public void setDisplayName(String name) {
		displayName = name;
	}

	public String getDisplayName() {
		return (displayName);
	}

	public void setDescription(String desc) {
		this.desc = desc;
	}

	public String getDescription() {
		return desc;
	}

	public void setTemporery(boolean state) {
		this.isTemporery = state;
	}

	public boolean isTemporery() {
		return (isTemporery);
	}

	public void setDeletable(boolean state) {
		this.isDeletable = state;
	}

	public boolean isDeletable() {
		return (isDeletable);
	}

	public void setEditable(boolean state) {
		this.isEditable = state;
	}

	public boolean isEditable() {
		return (isEditable);
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * The subclasses return their own type tag, while the base class returns an empty string.
	 */
	public String getType(){
		return "";
	}
	
}
