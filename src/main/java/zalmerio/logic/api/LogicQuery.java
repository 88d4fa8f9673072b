/*
 * Serializable query holding parallel project and node id arrays, matched by index.
 */
package zalmerio.logic.api;

import java.io.Serializable;

public class LogicQuery implements Serializable{
	private final static long serialVersionUID = -2234339186028909488L;
	
	public  String[] projectId;
	public  String[] nodeId;
	
}
