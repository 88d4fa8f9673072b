/*
 * Carries one client action for an issue tracker: an action type, the target issue key, a list of
 * action elements and a list of attachments. toString gives a compact summary.
 */
package zalmerio.eye.issuetracking.util;

import java.util.ArrayList;
import java.util.List;

public class IssueTrackingClientActionRequest {
	protected String actionType;
	protected String issueKey;
	protected List actionElements;
	/**
	 * Starts as an empty list so addAttachment works without calling the setter first. After
	 * setAttachments(null), addAttachment throws NullPointerException.
	 */
	protected List attachments = new ArrayList();
	
	public IssueTrackingClientActionRequest(){
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getIssueKey() {
		return issueKey;
	}

	public void setIssueKey(String issueKey) {
		this.issueKey = issueKey;
	}

	public List getActionElements() {
		return actionElements;
	}

	public void setActionElements(List actionElements) {
		this.actionElements = actionElements;
	}

	public List getAttachments() {
		return attachments;
	}

	public void setAttachments(List attachments) {
		this.attachments = attachments;
	}
	
	public void addAttachment(IssueTrackingAttachment attachment){
		attachments.add(attachment);
	}
	
	/**
	 * Empty or null lists are left out. For example, type "create" with no elements and one
	 * attachment gives "actionType=create, attachments=[...]".
	 */
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		buffer.append("actionType=");
		buffer.append(actionType);
		if(actionElements!=null && actionElements.size()>0){
			buffer.append(", actionElements=");
			buffer.append(actionElements);
		}
		if(attachments!=null && attachments.size()>0){
			buffer.append(", attachments=");
			buffer.append(attachments);
		}
		return buffer.toString();
	}
}
