package zalmerio.eye.admin.wizards.common;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.admin.wizards.common.nodes.WizardRootNode;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.util.XMLUtil;

/**
 * Holds the wizard's view controls as a doubly linked chain from head to tail, with a current
 * pointer. General properties are copied into every control; local properties stay only on the
 * controler.
 */
public class WizardControler
{
	public static final String WIZARD_VIEW_CONTROL_ELE = "WizardViewControl";
	public static final String PROPERTY_ELE = "Property";
	public static final String PROPERTY_KEY_ATT = "key";
	public static final String PROPERTY_VALUE_ATT = "value";
	protected WizardViewControl head;
	protected WizardViewControl tail;
	protected WizardViewControl current;
	protected WizardNode rootData;
	protected Properties generalProp = new Properties();
	protected Properties localProp = new Properties();
	protected WizardInfo wizardInfo = new WizardInfo();
	protected ErrorModel externalError = new ErrorModel();
	
	public WizardControler()
	{
		
	}
	/**
	 * initial the control from xml element
	 * @param elem contain the configuration of the WizardControler
	 * @param wizardInfo  a pointer back to the wizard which used the WizardControler
	 */
	public void setConfiguration(Element elem,WizardInfo wizardInfo)
	{
		this.wizardInfo = wizardInfo;
		setConfiguration(elem);
	}
	
	/**
	 * initial the control from xml element
	 * @param elem contain the configuration of the WizardControler
	 */
	protected void setConfiguration(Element elem)
	{
		// Each configuration starts a new root data node. Every control added through
		// addViewControl(WizardViewControl) gets this node as its data.
		rootData = new WizardRootNode();
		//set the global properties, the properties which defined in the current object
		setProperties(elem);
		// Local properties come only from direct Property children. General properties come from
		// Property elements at any depth. Both must be read before the controls are created,
		// because addViewControl copies the general ones into each control.
		setLocalProperties(elem);
		// getElementsByTagName returns all descendants in document order, so nested
		// WizardViewControl elements are appended to the chain too.
		NodeList list = elem.getElementsByTagName(WIZARD_VIEW_CONTROL_ELE);
		int size = list.getLength();
		for(int i = 0; i < size;i++)
		{
			Element e = (Element)list.item(i);
			if(e != null)
			{
				addViewControl(e);
			}
		}
	}
	/**
	 * get Configuration of wizard
	 * @param doc Document is used to create another relevant element 
	 * @return configuration element
	 */
	public Element getConfiguration(Document doc)
	{
		//create wizardControler element
		Element elem  = doc.createElement(DefaultWizardBuilder.WIZARD_CONTROLER_ELE);
		
		//set the class of the WizardControler
		elem.setAttribute(WizardConstants.WIZARD_CLASS_ATT,this.getClass().getName());
		
		//create the Property element and add it to the controler element
		addPropetyElements(doc,elem);
		
		//create the WizardViewControl element and add it to the controler element
		addViewControlElements(doc,elem);
		
		return elem;
	}
	
	/**
	 * add the proprty element to the element
	 * @param doc Document - used to create new element
	 * @param elem the Element which the Property will add to him
	 */
	protected void addPropetyElements(Document doc,Element elem)
	{
		if(localProp != null)
		{
			// Properties key iteration has no defined order, so the written Property elements may
			// come out in a different order from the one they were read in.
			Iterator it = localProp.keySet().iterator();
			Element e = null;
			while (it.hasNext())
			{
				String key = (String)it.next();
				String value = localProp.getProperty(key);
				// getProperty returns null for non-String values stored with put, so those entries
				// are not written.
				if(key != null && value != null)
				{
					e = doc.createElement(PROPERTY_ELE);
					e.setAttribute(PROPERTY_KEY_ATT,key);
					e.setAttribute(PROPERTY_VALUE_ATT,value);
					elem.appendChild(e);
				}
			}
		}
	}
	
	/**
	 * add view control Element to the element in parameter
	 * @param doc -  used to create relevant element
	 * @param elem - element which the WizardViewControl will add to him
	 */
	protected void addViewControlElements(Document doc,Element elem)
	{
		if(head != null)
		{
			addViewControlElement(head,doc,elem);
		}
	}
	
	/**
	 * add one WizardViewControl to the element in parameter
	 * @param control - wizardViewControl which added to relvant element
	 * @param doc - used to create relevant element
	 * @param elem - element which the WizardViewControl will add to him
	 */
	protected void addViewControlElement(WizardViewControl control,Document doc,Element elem)
	{
		if(control == null) return;
		Element e = control.getConfiguration(doc);
		if(e != null)
			 elem.appendChild(e);    
		// Recurses once per control, so stack depth grows with chain length.
		addViewControlElement(control.getNext(),doc,elem);
		
		
	}
	
	/**
	 * add the params which set in the properties element
	 * @param prop new properties which added to all viewControl in the chain
	 */
	public void addGeneralProperties(Properties prop)
	{
		// Stored for controls created later from configuration, and also pushed into each control
		// already in the chain.
		generalProp.putAll(prop);
		WizardViewControl tmp = getHead();
		while(tmp != null)
		{
			tmp.addProperties(prop);
			tmp = tmp.getNext();
		}
		
	}
	
	/**
	 * set the properties of the current contrller
	 * @param elem - propertie element which the controller set himself properties from him
	 */
	protected void setProperties(Element elem)
	{
		generalProp.clear();
		NodeList list = elem.getElementsByTagName(PROPERTY_ELE);
		int i = list.getLength();
		// Walks backward, so when a key repeats, the first element in document order is put last
		// and wins.
		while (--i >= 0)
		{
			setProperty((Element)list.item(i),true,false);
		}
	}
	
	/**
	 * set the properties of the current contrller
	 * @param elem - propertie element which the controller set himself properties from him
	 */
	protected void setLocalProperties(Element elem)
	{
		localProp.clear();
		List list = XMLUtil.getChildsElementsByTagName(elem,PROPERTY_ELE);
		int i = list.size();
		while (--i >= 0)
		{
			setProperty((Element)list.get(i),false,true);
		}
	}
	
	/**
	 * add property to global and local controlles
	 * @param elem
	 */
	protected void setProperty(Element elem,boolean general,boolean local)
	{
		String key = elem.getAttribute(PROPERTY_KEY_ATT);
		String value = elem.getAttribute(PROPERTY_VALUE_ATT);
		// DOM returns an empty string for a missing attribute, so a Property without a key or
		// value, or with an empty one, is skipped.
		if(key != null && key.length() > 0 && value != null && value.length() > 0)
		{
			if(general)
				generalProp.put(key,value);
			if(local)
				localProp.put(key,value);
		}
	}
	
	/**
	 * added WizardViewControl to the WizardInfo
	 * @param elem - element with the configuration for the roler
	 */
	protected void addViewControl(Element elem)
	{
		WizardViewControl control  = (WizardViewControl)WizardUtil.createWizardBuilder(elem.getAttribute(WizardConstants.WIZARD_CLASS_ATT),wizardInfo.getClassLoader());
		if (control!= null)
		{
			// Each control gets its own copy, so changing one control's properties does not change
			// the controler's or another control's. The copy is set before the control parses its
			// own element.
			if(generalProp.size() > 0) control.setProperties((Properties)generalProp.clone());
			control.setConfiguration(elem,wizardInfo);
			addViewControl(control);
		}
	}
	
	/**
	 * add the children WizardViewControl to the controler
	 * @param parent - parent node of the WizardViewControl list
	 * @param wvcList - list of viewControl
	 */
	public void addViewControlsToCurrent(WizardNode parent, List wvcList) 
	{
		// Splices the list in right after the current control and reattaches the old next after
		// the last item. Current must be non-null. An empty list leaves the chain unchanged. Head,
		// tail and positions are not touched here.
		if(wvcList == null) return;
		WizardViewControl curr = getCurrent();
		WizardViewControl orgNext = curr.getNext();
		WizardInfo currInfo = curr.getWizardInfo();
		WizardViewControl tmp = null;
		WizardViewControl last = null;
		for(int i = 0; i < wvcList.size(); i++){
			last = tmp; 
			tmp = (WizardViewControl)wvcList.get(i);
			if(i == 0){
				curr.setNext(tmp);
				tmp.setPrev(curr);
			}
			else if(last!= null)
			{
				last.setNext(tmp);
				tmp.setPrev(last);
			}
			if(i == wvcList.size()-1){
				tmp.setNext(orgNext);
				if(orgNext != null)
					orgNext.setPrev(tmp);
			}
			tmp.setData(parent);
			// Imported controls are marked as imported and hang their data under the given parent
			// node.
			tmp.setImported(true);
			//set the wizard info to the be the same as the current (this control was imported fron the current)
			tmp.setWizardInfo(currInfo);
		}

	}
	
	
	/**
	 * add viewControl to end of the list
	 * @param control - viewControl which need to add to the controler
	 */
	public void addViewControl(WizardViewControl control)
	{
		// Only the first control gets a position, which is 1. Positions of later controls are not
		// set here.
		control.setData(rootData);
		WizardViewControl tailCont = getTail();
		if(tailCont == null)
		{
			setHead(control);
			setTail(control);
			setCurrent(control);
			control.setPosition(1);
		}
		else 
		{
			// Appending at the tail keeps head and current unchanged after the first add.
			tailCont.setNext(control);
			control.setPrev(tailCont);
			setTail(control);
		}
	}
	
	/**
	 * set the current viewConrol 
	 * @param control viewControl which need to be current
	 */
	protected void setCurrent(WizardViewControl control)
	{
		current = control;
	}
	/**
	 * return the current controller
	 * @return
	 */
	public WizardViewControl getCurrent()
	{
		return current;
	}
	
	
	/**
	 * return the first viewContal in the position chain
	 * @return
	 */
	public WizardViewControl getHead()
	{
		return head;
	}
	/**
	 * return the last viewControl in the position chain
	 * @return
	 */
	public WizardViewControl getTail()
	{
		return tail;
	}

	/**
	 * set the first viewcontrol in the position list
	 * @param control
	 */
	protected void setHead(WizardViewControl control)
	{
		head = control;
	}
	/**
	 * set the last viewcontrol in the position list
	 * @param control
	 */
	protected void setTail(WizardViewControl control)
	{
		tail = control;
	}
	/**
	 * move the current bointer to the next WizardViewControl
	 */
	public void doNext()
	{
		// On the last control, current stays put instead of becoming null.
		if(current != null && !current.isLast()) current = current.next;
	}
	
	/**
	 * search the the wizardViewControl with the position defined in parameter
	 * the method move from the current control to the next or prev by the current position is more 
	 * or less then the postion in parameter
	 * @param position - the position which neet to be find 
	 * @return Wizard View control with the position in parameter
	 */
	protected WizardViewControl foundControl(int position)
	{
		// Starts at current, or at head when no current is set. It walks forward while positions
		// are lower and backward while they are higher, which relies on positions rising along the
		// chain.
		WizardViewControl tmp = (current == null) ? head : current;
		if(tmp == null) return null;
		while (tmp != null && tmp.getPosition() != position  )
		{
			if(tmp.getPosition() < position )
				{
					tmp = tmp.getNext();
					continue;
			 	} 
			tmp = tmp.getPrev();
		}
		if(tmp!= null && tmp.getPosition() == position) return tmp;
		return null;
	}
	
	public WizardViewControl getWizardViewControlByPosition(int position, boolean setCurrent){
		
		WizardViewControl result = foundControl(position);
		if(setCurrent){
			// A null result clears current when setCurrent is true.
			setCurrent(result);
		}			
		return result;	
	}
	
	
	public boolean prepareExportData()
	{
		// The error model is replaced on each call, so errors hold only the latest export.
		externalError = new ErrorModel();
		WizardViewControl tmp = getHead();
		boolean result = true;
		while( tmp != null)
		{
			
			//export the data
			boolean suc = tmp.prepareExportData();
			if(!suc)
			{
				result = false;
				ErrorModel controlError = tmp.getErrorModel();
				String[] errors = controlError.getErrors();
				for(int i = 0; i < errors.length;i++)
				{
					externalError.addError(errors[i]);
				}
				// Stops at the first control that fails. Later controls are not exported, and only
				// the failing control's errors are copied.
				break;
			}
			
			tmp = tmp.getNext();
		}
		 return result;
	}
	
	/**
	 * return the list of the wizardViewControl which was not export the data and
	 * need to do some procces on it. the list used usually when the wizard exported data 
	 * but need to run it some where
	 */
	public List getViewControlsToRunOrDisplay()
	{
		LinkedList result = new LinkedList();
		addViewControlToRunOrDisplay(result,getHead());
		return result;
	}
	/**
	 * find the control which need to display or run in on the position list from parameter
	 * @param list
	 * @param vc
	 */
	public void addViewControlToRunOrDisplay(LinkedList list, WizardViewControl vc)
	{
		if(vc == null) return ;
		WizardViewControl tmp = vc;
		while (tmp != null)
		{
			// Collects, in chain order from vc to the end, every control marked to display when
			// imported or to auto-run.
			if(tmp.isDisplayWhenImported() || tmp.isAutoRun())
				list.add(tmp);
		  tmp = tmp.getNext();
		}
	}
	
	public WizardNode getExportData()
	{
		return rootData;
	}
	
	public ErrorModel getExportErrorModel()
	{
		return externalError;
	}
	/**
	 * get the wizard base info which the wizardControl was initial from
	 * @return
	 */
	public WizardInfo getInfo() {
		return wizardInfo;
	}
	/**
	 * get global prop which added to all controls in the controller
	 * @return
	 */
	public Properties getGeneralProp() {
		return generalProp;
	}
	/**
	 * set global properties which added to all contorl in the contoler
	 * @param generalProp
	 */
	public void setGeneralProp(Properties generalProp) {
		this.generalProp = generalProp;
	}
	/**
	 * get properties which defined locally,i.e. in the WizardControler level
	 * @return
	 */
	public Properties getLocalProp() {
		return localProp;
	}
	/**
	 * set properties for the contol, the properties will not added to each control in proccess
	 * it will contain only in the controler
	 * @param localProp
	 */
	public void setLocalProp(Properties localProp) {
		this.localProp = localProp;
	}
	
}
