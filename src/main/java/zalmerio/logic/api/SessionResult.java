/*
 * Serializable status of one session with its transaction results; the constructor leaves nodeId
 * unset, though LogicResult's array constructor keys its map by that field.
 */
package zalmerio.logic.api;

import java.io.Serializable;

public class SessionResult implements Serializable{

	private static final long serialVersionUID = 1422323986721441450L;
	
	public  String nodeId;
	public  String projectId;
	public  String sessionStatus;
	public  String sessionName;
	public  TransactionResult tranResult[];
	
	public SessionResult(String _projectId , String _sessionStatus , String _sessionName , TransactionResult[] _tranResult)
	{
		projectId = _projectId;
		sessionStatus = _sessionStatus;
		sessionName = _sessionName;
		tranResult = _tranResult;
	}
	
}
