/*
 * Reads and writes media alert actions, handing the media part to AbstractMedia.createMedia and to
 * the Media object's own configuration.
 */
package zalmerio.logic.brain.admin.xml.actions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.mail.MailAccount;
import zalmerio.eye.media.mail.PostOffice;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.alert.engine.actions.MailAlertAction;
import zalmerio.logic.alert.engine.actions.MediaAlertAction;

public class XMLMediaActionBuilder extends XMLActionBuilder {

	public XMLMediaActionBuilder() {
		super();
	}
	

	public AlertAction createAction(Element elem) {
		MediaAlertAction action = (MediaAlertAction)super.createAction(elem);
		if(action!=null){
			// Takes the first Media element at any depth. item(0) is null when there is none, and
			// that null goes straight to createMedia.
			Element mediaElem = (Element)elem.getElementsByTagName("Media").item(0);
			Media med = AbstractMedia.createMedia(mediaElem);
			action.setMedia(med);
		}
		return action;
	}
	
	/**
	 * An overload of the base method, used only when the argument's static type is
	 * MediaAlertAction. It appends the media's configuration element, built from the same doc.
	 */
	public Element getElementForAction(Document doc,MediaAlertAction action) {
		if(doc==null){
			try{
				doc = XMLUtil.buildXml();
			}catch(Exception e){
				e.printStackTrace();	
			}
		}
		Element elem = super.getElementForAction(doc,action);
		Element elem1 = action.getMedia().getConfiguration(doc);
		elem.appendChild(elem1);
		return elem;
	}
	
	
	/**
	 * Builds a sample mail action with blank ids and prints the XML that getElementForAction
	 * produces for it.
	 */
	public static void main(String[] args) {
		MailAlertAction action = null;
		PostOffice post = null;
		MailAccount accountFrom = null,accountTo=null;
		String from = "sender@mail.example",  to = "recipient@mail.example";
		String subject = "subject", message = "message";
		
		accountFrom = new MailAccount();
		accountFrom.setId("");
		accountFrom.setMailAddress(from);
		
		accountTo = new MailAccount();
		accountTo.setId("");
		accountTo.setMailAddress(to);
		
		post = new PostOffice();
		post.setId("");
		post.setInfo(accountFrom,accountTo,subject,message);
		
		action = new MailAlertAction();
		action.setPostOffice(post);
		
		
		// If buildXml fails, doc stays null and getElementForAction tries to build one again.
		Document doc = null;
		try{
			doc = XMLUtil.buildXml();
		} catch(Exception e){
			System.out.println("here");
		}
		XMLMediaActionBuilder xml = new XMLMediaActionBuilder();
		Element elem = xml.getElementForAction(doc,action);
		System.out.println(XMLUtil.getXml(elem,true));
		System.out.println("finish");
	}

	
}
