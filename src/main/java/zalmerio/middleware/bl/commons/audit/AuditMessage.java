/*
 * Carries the text, action type, level and context of one audit entry, plus a flag saying whether
 * it should be written. The three-argument and no-argument constructors set that flag to true,
 * while the boolean constructor takes it as given.
 */
package zalmerio.middleware.bl.commons.audit;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class AuditMessage {

	private boolean isWriteMessage;
	
	private String message;
	private AuditActionType action;
	/**
	 * Stays 0 until setLevel is called, since no constructor sets it.
	 */
	private int level;
	private AuditActionContext context;
	
	public AuditMessage(String message, AuditActionType action, AuditActionContext context) {
		this.message = message;
		this.action = action;
		this.context = context;
		
		isWriteMessage = true;
	}
	
	public AuditMessage(boolean isWriteMessage) {
		this.isWriteMessage = isWriteMessage;
	}
	
	public AuditMessage() {
		this.isWriteMessage = true;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public AuditActionType getAction() {
		return action;
	}

	public void setAction(AuditActionType action) {
		this.action = action;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public AuditActionContext getContext() {
		return context;
	}

	public void setContext(AuditActionContext context) {
		this.context = context;
	}
	
	public boolean isWriteMessage() {
		return isWriteMessage;
	}
	
	public void setWriteMessage(boolean isWriteMessage) {
		this.isWriteMessage = isWriteMessage;
	}
	
	/**
	 * Always throws AuditException naming the runtime class of obj. The declared return type lets
	 * a call stand in a return statement.
	 */
	@JsonIgnore
	public static AuditMessage throwParentMessageException(Object obj) throws AuditException {
		throw new AuditException("Implementing class" + " [" + obj.getClass().getName() + "]" + " has not implemented getAuditMessage()");
	}
	
}
