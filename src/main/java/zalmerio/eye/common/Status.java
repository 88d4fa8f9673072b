package zalmerio.eye.common;

import java.io.Serializable;

/**
 * Gives a status text together with the full set of values it may take.
 */
public interface Status extends Serializable {

	/**
	 * @return the current status of an object
	 */
	public String getCurrentStatus();
	
	/**
	 * @return an array of the possible status types for an object
	 */
	public String[] getAllStatus();
}
