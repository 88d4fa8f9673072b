/*
 * Converts alert actions between DOM elements and objects: createAction builds an action from an
 * Action element, getElementForAction and getActionDescriptor write one back, and
 * createActionFromDescriptor reads the descriptor form. The builderKey written out is this
 * builder's own class name, which lets XMLActionsBuilder pick the same builder when the element is
 * read again. Subclasses extend createAction and getElementForAction with their own child
 * elements.
 */
package zalmerio.logic.brain.admin.xml.actions;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.brain.admin.xml.XMLBrainBuilder;

public class XMLActionBuilder extends XMLBrainBuilder{

	
	public static final String ACTION_DESCRIPTOR_ELE = "ActionDescriptor";
	public static final String ACTION_ELE = "Action";
	public static final String ACTION_SYSTEM_STATE_ATT = "systemState";
	private static Logger log =  Logger.getLogger(XMLActionBuilder.class);
	
	public XMLActionBuilder() {
	super();
	}
	

	/**
	 * The object's class comes from classKey. id, name and desc are copied only when non-blank, so
	 * a missing or whitespace-only attribute keeps whatever the new object already holds. Returns
	 * null when no object is created.
	 */
	public AlertAction createAction(Element elem){
		AlertAction action = (AlertAction)createObject(elem);
		if(action!=null) {
			String id = elem.getAttribute(XMLBrainBuilder.ID_ATT);
			if(id!=null && id.trim().length()>0)
				action.setId(id);
			String name = elem.getAttribute(XMLBrainBuilder.NAME_ATT);
			if(name!=null && name.trim().length()>0)
				action.setName(name);
			String desc = elem.getAttribute(XMLBrainBuilder.DESC_ATT);
			if(desc!=null && desc.trim().length()>0)
				action.setDescription(desc);
		}
		return action;
	}

	
	/**
	 * Returns the data of the first tagName element under e, or null when there is none.
	 */
	protected String getDataFromElement(Element e,String tagName){
		Element dataElem = XMLUtil.getFirstElementByTagName(e,tagName);
		if(dataElem!=null)
			return XMLUtil.getElementData(dataElem);
		else
			return null;
	}
	
	/**
	 * Create an element hierarchy:
	 * <tagname><![CDATA[data]]></tagname>  
	 */
	public Element createDataElement(Document doc, String tagName,String data) {
		Element elem = doc.createElement(tagName);
		elem.appendChild(doc.createCDATASection(data));
		return elem;
	}
	
	/**
	 * With a null doc a fresh document is built, and if that fails the result is null. Only
	 * non-null id, name and description become attributes.
	 */
	public Element getElementForAction(Document doc,AlertAction action){
		if(doc==null){
			try{
				doc = XMLUtil.buildXml();
			}catch(Exception e){
				e.printStackTrace();
			}
			if(doc==null)
				return null;
		}
		Element elem = doc.createElement(ACTION_ELE);
		elem.setAttribute(XMLBrainBuilder.BUILDER_KEY,this.getClass().getName());
		elem.setAttribute(XMLBrainBuilder.CLASS_KEY,action.getClass().getName());
		if(action.getId()!=null)
			elem.setAttribute(XMLBrainBuilder.ID_ATT,action.getId());
		if(action.getName()!=null)
			elem.setAttribute(XMLBrainBuilder.NAME_ATT,action.getName());
		if(action.getDescription()!=null)
			elem.setAttribute(XMLBrainBuilder.DESC_ATT,action.getDescription());
		return elem;
	}
	
	/**
	 * Wraps the Action element in an ActionDescriptor that carries the same keys plus systemState
	 * as a decimal string. Any exception, including one from a null doc, is logged, and the
	 * element built so far, or null, is returned.
	 */
	public Element getActionDescriptor(Document doc, AlertAction action){
		Element elem = null;
		try {
			elem = doc.createElement(ACTION_DESCRIPTOR_ELE);
			elem.setAttribute(XMLBrainBuilder.BUILDER_KEY, this.getClass().getName());
			elem.setAttribute(XMLBrainBuilder.CLASS_KEY, action.getClass().getName());
			elem.setAttribute(XMLBrainBuilder.ID_ATT, action.getId());
			if(action.getName()!=null)
				elem.setAttribute(XMLBrainBuilder.NAME_ATT,action.getName());
			if(action.getDescription()!=null)
				elem.setAttribute(XMLBrainBuilder.DESC_ATT,action.getDescription());
			elem.setAttribute(ACTION_SYSTEM_STATE_ATT, 
					String.valueOf(action.getSystemState()));			
			elem.appendChild(getElementForAction(doc,action));
		} catch (Exception e) {
			log.error("failed to create element from transaction "+action.getId(),e);
		}
		return elem;
	}
	
	/**
	 * Unlike createAction, this sets id, name and desc even when they are empty. A non-numeric
	 * systemState throws NumberFormatException out of this method.
	 */
	public AlertAction createActionFromDescriptor(Element elem){
		AlertAction action = createAction(elem);
		action.setId(elem.getAttribute(XMLBrainBuilder.ID_ATT)); 
		action.setName(elem.getAttribute(XMLBrainBuilder.NAME_ATT));
		action.setDescription(elem.getAttribute(XMLBrainBuilder.DESC_ATT));
		String systemStateStr = elem.getAttribute(ACTION_SYSTEM_STATE_ATT);
		if(systemStateStr!=null && systemStateStr.length()>0){
			int systemState = Integer.parseInt(systemStateStr);
			action.setSystemState(systemState);
		}
		return action;
	}
}
