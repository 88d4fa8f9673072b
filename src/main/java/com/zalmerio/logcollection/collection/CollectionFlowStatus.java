/*
 * Holds the outcome of one flow run: a status code, messages, error keys and whether an alert was
 * sent. CollectionFlow.run fills these in when a task fails, and CollectionHandler.start reads the
 * error state, the keys and the alert flag to classify the run. The XML form carries only the
 * status code and the messages. Error keys and the alert flag do not survive a getConfiguration
 * and setConfiguration round trip.
 */
package com.zalmerio.logcollection.collection;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * Keep the status and messages of the collection flow execution.
 *
 */
public class CollectionFlowStatus {

	public static final String COLLECTION_FLOW_STATUS_TAG = "CollectionFlowStatus" ;
	public static final String STATUS_ATT = "status" ;
	public static final String MESSAGES_TAG = "Messages" ;
	public static final String MESSAGE_TAG = "Message" ;
	
	// 1 - ok, 2 - error
	protected int status = 1 ;
	/**
	 * Keys are stored as strings, and hasErrorKey compares them against the decimal text of an
	 * int.
	 */
	protected List errorKeys = new LinkedList() ;
	protected List messages = new LinkedList() ;
	
	// the alert has been sent
	protected boolean alertSent = false ;
	
	public CollectionFlowStatus(){}
	
	public CollectionFlowStatus(int status){
		this.status = status ;
	}
	
	public boolean isOk(){
		return this.getStatus() == 1 ;
	}
	
	public boolean isError(){
		return this.getStatus() == 2 ;
	}
	
	public void addMessage(String msg){
		this.messages.add(msg) ;
	}
	
	public void clearMessages(){
		this.messages.clear() ;
	}
	
	/**
	 * Returns a new array, so changing the array does not change the internal list.
	 */
	public String[] getMessages(){
		return (String[])messages.toArray(new String[messages.size()]);
	}
	
	public void addErrorKey(String errorKey){
		this.errorKeys.add(errorKey) ;
	}
	
	public void clearErrorKeys(){
		this.errorKeys.clear() ;
	}
	
	public String[] getErrorKeys(){
		return (String[])errorKeys.toArray(new String[errorKeys.size()]);
	}
	 
	public void setConfiguration(Element elem){
		// A missing status attribute gives 0, which is neither ok nor error.
		this.setStatus(XMLUtil.getAttribute(elem, STATUS_ATT, 0));
		
		// Messages are replaced only when a Messages element exists; otherwise the current list is
		// kept. A Message element with null text is dropped.
		Element msgsElem = XMLUtil.getElementByTagName(elem, MESSAGES_TAG) ;
		if (msgsElem != null){
			List list = XMLUtil.getChildsElementsByTagName(msgsElem, 
					MESSAGE_TAG);
			List msgList = new LinkedList();
			if (list != null){
				for (int i = 0 ; i < list.size() ; i++){
					Element e = (Element)list.get(i);
					if (e != null){
						String msg = XMLUtil.getElementData(e);
						if (msg != null)
							msgList.add(msg);
					}
				}
			}
			this.messages = msgList ;
		}
	}
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(COLLECTION_FLOW_STATUS_TAG) ;
		
		elem.setAttribute(STATUS_ATT, String.valueOf(status));
		
		if (this.messages != null){
			Element msgsElem = doc.createElement(MESSAGES_TAG);
			String msg = null ;
			Element e = null ;
			for (int i = 0 ; i < messages.size() ; i++){
				msg = (String)messages.get(i);
				e = doc.createElement(MESSAGE_TAG);
				XMLUtil.setElementValue(e, msg);
				msgsElem.appendChild(e);
			}
			elem.appendChild(msgsElem);
		}
		
		return elem ;
	}
	
	/**
	 * For example, hasErrorKey(2) matches a stored key "2" but not "02".
	 */
	public boolean hasErrorKey(int error){
		return this.errorKeys.contains(String.valueOf(error));
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isAlertSent() {
		return alertSent;
	}

	public void setAlertSent(boolean alertSent) {
		this.alertSent = alertSent;
	}
	
}
