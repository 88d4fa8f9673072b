package zalmerio.middleware.bl.commons;

import java.io.Serializable;

/**
 * One entry of a TypeModelMultiSelection: the id of a selected model together with its type, for
 * selections that mix models of several types.
 */
public class TypeModelSelection implements Serializable{

	private static final long serialVersionUID = -2287160936452518706L;
	private String id;
	private String type;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
}
