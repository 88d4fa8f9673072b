/*
 * Serializable record of one transaction's id, name and status, all set by the constructor and
 * kept in public fields.
 */
package zalmerio.logic.api;

import java.io.Serializable;

public class TransactionResult implements Serializable{
	
	private static final long serialVersionUID = 3620658796756948216L;
	
	public  String tarnsactionId;
	public  String transactionName;
	public  String transactionStatus;
	
	public TransactionResult(String _tarnsactionId , String _transactionName , String _transactionStatus)
	{
		tarnsactionId = _tarnsactionId;
		transactionName = _transactionName;
		transactionStatus = _transactionStatus;
	}
}
