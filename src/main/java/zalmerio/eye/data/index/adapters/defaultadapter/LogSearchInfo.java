/*
 * Serializable holder that pairs a fixed id with an array of DataReference end references, which
 * can be replaced after construction and is returned as is.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.Serializable;

import zalmerio.eye.data.source.DataReference;

public class LogSearchInfo implements Serializable{
	
	static final long serialVersionUID = -4186001521856740835L;

	protected String id;
	protected DataReference[] endRefs;
	
	public LogSearchInfo(String id){
		this.id = id;
	}
	
	public String getId() {
		return id;
	}

	public DataReference[] getEndRefs() {
		return endRefs;
	}

	public void setEndRefs(DataReference[] endRefs) {
		this.endRefs = endRefs;
	}
	
	
	
}
