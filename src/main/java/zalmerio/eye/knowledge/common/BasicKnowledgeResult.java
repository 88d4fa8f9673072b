package zalmerio.eye.knowledge.common;

import java.io.Serializable;

/**
 * Base of every result a knowledge adapter returns; the type names the adapter factory that
 * produced it.
 */
public class BasicKnowledgeResult implements Serializable {

	static final long serialVersionUID = -1735604470913806581L;

	protected String type;

	public BasicKnowledgeResult() {
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
