/*
 * Reads and writes system-out alert actions, adding a Message data element and a useLog flag.
 */
package zalmerio.logic.brain.admin.xml.actions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.alert.engine.actions.SystemOutAlertAction;

public class XMLSystemOutActionBuilder extends XMLActionBuilder{

	public static final String MESSAGE_ELE = "Message";
	public static final String USE_LOG_ATT = "useLog";
	
	public XMLSystemOutActionBuilder() {
		super();
	}

	public AlertAction createAction(Element elem){
		SystemOutAlertAction action = (SystemOutAlertAction)super.createAction(elem);
		if(action!=null){
			// The message is null when no Message element exists.
			action.setMessage(getDataFromElement(elem,MESSAGE_ELE));
			// false is the default when the attribute is absent.
			action.setUseLog(XMLUtil.getAttribute(elem,USE_LOG_ATT,false));
		}
		return action;
	}
	
	public Element getElementForAction(Document doc,SystemOutAlertAction action){
		if(doc==null){
			try{
				doc = XMLUtil.buildXml();
			}catch(Exception e){
				e.printStackTrace();	
			}
		}
		Element elem = super.getElementForAction(doc,action);
		if(action.getMessage()!=null)
			elem.appendChild(createDataElement(doc,MESSAGE_ELE,action.getMessage()));
		// useLog is always written, as true or false, while Message appears only when non-null.
		elem.setAttribute(USE_LOG_ATT,String.valueOf(action.isUseLog()));
		return elem;
	}
	
}
