/*
 * Reads and writes mail alert actions, adding Subject and Message data and From/To account
 * elements to the base Action element.
 */
package zalmerio.logic.brain.admin.xml.actions;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.mail.MailAccount;
import zalmerio.eye.media.mail.PostOffice;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.alert.engine.actions.MailAlertAction;

public class XMLMailActionBuilder extends XMLActionBuilder{

	public static final String MESSAGE_ELE = "Message";
	public static final String SUBJECT_ELE = "Subject";
	public static final String ACCOUNT_ELE = "Account";
	
	public static final String FROM_ID = "From";
	public static final String TO_ID = "To";

	public XMLMailActionBuilder() {
		super();
	}
	
	/**
	 * A new PostOffice always replaces the action's. Account children whose id is From or To
	 * become sender and recipient, other ids are ignored, and a later duplicate id overwrites an
	 * earlier one.
	 */
	public AlertAction createAction(Element elem) {
		MailAlertAction action = (MailAlertAction)super.createAction(elem);
		PostOffice postOffice = new PostOffice();
		if(action!=null){
			postOffice.setSubject(getDataFromElement(elem,SUBJECT_ELE));
			postOffice.setMessage(getDataFromElement(elem,MESSAGE_ELE));
			MailAccount account;
			List list = XMLUtil.getChildsElementsByTagName(elem,ACCOUNT_ELE);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element)list.get(i);
				account = new MailAccount();
				account.setConfiguration(e);
				if(FROM_ID.equals(account.getId()))
					postOffice.setFrom(account);
				else if(TO_ID.equals(account.getId()))
					postOffice.setTo(account);
			}
		}
		action.setPostOffice(postOffice);
		return action;
	}
	
	/**
	 * Overloads rather than overrides the base method, so it runs only when the argument's static
	 * type is MailAlertAction.
	 */
	public Element getElementForAction(Document doc,MailAlertAction action){
		if(doc==null){
			try{
				doc = XMLUtil.buildXml();
			}catch(Exception e){
				e.printStackTrace();	
			}
		}
		// The document is built here rather than in super because the child elements below must
		// come from the same doc that owns elem; DOM rejects appending a node from another
		// document.
		Element elem = super.getElementForAction(doc, action);
		
		if(action.getPostOffice().getSubject()!=null)
			elem.appendChild(createDataElement(doc,SUBJECT_ELE, action.getPostOffice().getSubject()));
		if(action.getPostOffice().getMessage()!=null)
			elem.appendChild(createDataElement(doc,MESSAGE_ELE, action.getPostOffice().getMessage()));
		
		MailAccount fromAccount = (MailAccount)action.getPostOffice().getFrom();
		if(fromAccount!=null){
			elem.appendChild(fromAccount.getConfiguration(doc));
		}

		MailAccount toAccount = (MailAccount)action.getPostOffice().getTo();
		if(toAccount!=null){
			elem.appendChild(toAccount.getConfiguration(doc));
		}
		return elem;
	}
}
