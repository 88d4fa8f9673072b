/*
 * Carries topology status details for a transaction: a flow-error flag, a message type and string
 * keys for error and routine entries; its update hook does nothing.
 */
package zalmerio.logic.transaction.status;

public class TransactionTopologyStatusInfo extends TransactionStatusInfo {
	
	static final long serialVersionUID = -791322078134284851L;
	
	public TransactionTopologyStatusInfo() {
		
	}
		
	@Override
	public void updateTransactionStatusInfo() {
	}
		
	public boolean isFlowError() {
		return isFlowError;
	}

	public void setFlowError(boolean isFlowError) {
		this.isFlowError = isFlowError;
	}
	
	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}
	
	/**
	 * The flow-error flag starts false and the message type starts empty.
	 */
	protected boolean isFlowError = false;
	protected String msgType = "";
	
	public static final String ERROR_TYPE = "ERROR_TYPE";
	public static final String ERROR_DES = "ERROR_DES";
	public static final String ROUTINE_ID = "ROUTINE_ID";
	public static final String ROUTINE_NAME = "ROUTINE_NAME";
	
}
