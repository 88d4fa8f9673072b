package zalmerio.eye.tagging;

import java.io.Serializable;

/**
 * A named tag that sources can be attached to (see TagManager). Its key defaults to its name;
 * a tag marked as system is built in and cannot be added or removed through a TagManager.
 */
public abstract class ZalmeRioTag implements Serializable {
	private static final long serialVersionUID = 4411925637101526270L;

	protected String name = null;

	protected boolean system = false;

	public ZalmeRioTag() {
	}

	/**
	 * The kind of tag, for example "SIMPLE" or "SYSTEM".
	 */
	public abstract String getTagType();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKey() {
		return name;
	}

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	@Override
	public String toString() {
		return getTagType() + ":" + getKey();
	}
}
