/*
 * Describes one variable found in an expression: the token text used as its map key, a zero-based
 * column index, a default value, a type of data, function or filter, and, for filters, the
 * collection it refers to.
 */
package zalmerio.eye.data.util.functions;

public class VariableInfo{
	
	protected int index = -1;
	protected Object obj = null;
	protected String key = null;
	protected Object defaultObj= null;
	protected VariableInfo refInfo = null;
	protected String type = "data";
	
	public VariableInfo(String key, int index, Object defaultObj){
		this.key = key;
		// Callers pass the token's number minus one, so n1 has index 0.
		this.index = index;
		this.defaultObj = defaultObj;
	}
	
	

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public Object getDefaultObj() {
		return defaultObj;
	}

	public void setDefaultObj(Object defaultObj) {
		this.defaultObj = defaultObj;
	}



	public String getKey() {
		return key;
	}



	public void setKey(String key) {
		this.key = key;
	}



	public Object getObj() {
		return obj;
	}



	public void setObj(Object obj) {
		this.obj = obj;
	}



	public VariableInfo getRefInfo() {
		return refInfo;
	}



	public void setRefInfo(VariableInfo refInfo) {
		this.refInfo = refInfo;
	}



	public String getType() {
		return type;
	}



	public void setType(String type) {
		this.type = type;
	}
}
