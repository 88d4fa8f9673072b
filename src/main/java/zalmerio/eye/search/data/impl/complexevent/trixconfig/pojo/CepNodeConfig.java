/*
 * Holds the maxEventLimit setting as a raw String, with plain getter and setter.
 */
package zalmerio.eye.search.data.impl.complexevent.trixconfig.pojo;

public class CepNodeConfig {
	
	protected String maxEventLimit;

	public String getMaxEventLimit() {
		return maxEventLimit;
	}

	public void setMaxEventLimit(String maxEventLimit) {
		this.maxEventLimit = maxEventLimit;
	}

}
