/*
 * Describes something to index by id, display name, type and an attached data object, with an
 * optional secondary id set afterwards. The constructors chain to the four-argument one. The last
 * two copy id, name and type from a browsing manager or module member and keep that object itself
 * as the data.
 */
package zalmerio.eye.data.index;

import java.io.Serializable;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.ModuleMember;

public class IndexedObject implements Serializable {
	
	static final long serialVersionUID = -3986200618885614995L;

	protected String id;
	protected String name;
	protected String type;
	protected Object data;
	protected String secondaryId;
	
	public IndexedObject() {
	}
	
	/**
	 * Uses the id as the name too, so new IndexedObject("a") has id and name "a" and null type and
	 * data.
	 */
	public IndexedObject(String id) {
		this(id, id);
	}
	
	public IndexedObject(String id, String name) {
		this(id, name, null, null);
	}
	
	public IndexedObject(String id, String name, String type, Object data) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.data = data;
	}

	public IndexedObject(LinearBrowsingManager lbm) {
		this(lbm.getId(), lbm.getName(), lbm.getType(), lbm);
	}

	public IndexedObject(ModuleMember member) {
		this(member.getId(), member.getName(), member.getLogType(), member);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public Object getData() {
		return data;
	}

	public String getSecondaryId() {
		return secondaryId;
	}

	public void setSecondaryId(String secondaryId) {
		this.secondaryId = secondaryId;
	}
}
