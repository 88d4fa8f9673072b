/*
 * Abstract base for the logic entities. It holds the type strings that the workspace, data
 * session, runtime and transaction classes assign to the inherited type field, and a constructor
 * that fills all five inherited fields at once.
 */
package zalmerio.support.logic;

import zalmerio.support.SupportInfo;

public abstract class LogicInfo extends SupportInfo {	
	private static final long serialVersionUID = 725042214155326126L;
	
	public static final String WORKSPACE_TYPE = "Workspace";
	public static final String DATA_SESSION_TYPE = "DataSession";
	public static final String DATA_SESSION_RUNTIME_TYPE = "DataSessionRuntime";
	public static final String TRANSACTION_TYPE = "Transaction";
	
	public LogicInfo() {		
	}
	
	public LogicInfo(String id, String name, String description, String type, boolean exists) {
		this.id = id;
		this.name = name;
		this.description = description; 
		this.type = type;
		this.exists = exists;
	}
}
