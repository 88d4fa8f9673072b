package zalmerio.eye.smart.magicdir;

import java.util.Map;

/**
 * Holds the map from derived pattern to example name; numberOfReadItems is never set here.
 */
public class NamePatternOutput {

	protected Map result;
	protected int numberOfReadItems;
	/**
	 * Construct a NamePatternOutput object
	 */
	public NamePatternOutput(){
		super();
	}

	/**
	 * Return the names and their patterns (if any)
	 */
	public Map getResult() {
		return result;
	}
	
	/**
	 * Set the names and their patterns (if any)
	 */
	public void setResult(Map map) {
		this.result = map;
	}
}
