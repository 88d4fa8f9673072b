/*
 * Pair of an x value string and its untyped count, which cannot be changed after construction.
 */
package zalmerio.eye.search.computation.function.restructure;

public class XvalAndCount {
	private String xVal;
	private Object count;
	
	public XvalAndCount(String xVal,Object count) {
		this.xVal = xVal;
		this.count = count;
	}

	public String getxVal() {
		return xVal;
	}

	public Object getCount() {
		return count;
	}
	
	
	

}
