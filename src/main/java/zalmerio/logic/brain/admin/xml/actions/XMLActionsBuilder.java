/*
 * Collects alert actions from Actions elements, found either under a given element or in an XML
 * file, and adds them to the brain configuration repository. For each Action child, the builder
 * class named in builderKey is instantiated and its createAction builds the action, so each action
 * is read by the builder recorded with it. getActionDescriptor goes the other way, choosing the
 * subclass that writes an action back out.
 */
package zalmerio.logic.brain.admin.xml.actions;

import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.alert.engine.AlertAction;
import zalmerio.logic.alert.engine.actions.MediaAlertAction;
import zalmerio.logic.alert.engine.actions.SystemOutAlertAction;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.xml.XMLBrainBuilder;
import zalmerio.logic.brain.admin.xml.XMLConfigurationBuilder;

public class XMLActionsBuilder extends XMLConfigurationBuilder{

	public static final String ACTIONS_BUILDER_ELE = "ActionsBuilder";
	public static final String XML_FILE_ATT = "xmlFile";
	public static final String ACTIONS_ELE = "Actions";
	
	protected String filePath;
	
	public XMLActionsBuilder() {
		super();
	}
	
	public XMLActionsBuilder(String filePath) {
		this();
		this.filePath = filePath;
	}

	/**
	 * A blank xmlFile attribute is stored as null, which makes createActions return null when no
	 * element is given.
	 */
	public void setConfiguration(Element elem) {
		this.filePath = elem.getAttribute(XML_FILE_ATT);
		if(filePath!=null && filePath.trim().length()==0)
			filePath = null;
	}

	public void loadConfiguration() {
		BrainConfigurationRepository repository = BrainConfigurationRepository.getRepository();
		loadConfiguration(repository);
	}

	public void loadConfiguration(BrainConfigurationRepository repository) {
		loadConfiguration(repository,null);
	}
	
	/**
	 * A null set, meaning neither element nor file path, adds nothing; otherwise each action left
	 * in the set is added once.
	 */
	public void loadConfiguration(BrainConfigurationRepository repository,Element elem) {
		HashSet set = createActions(elem);
		AlertAction[] actions = null;
		actions = set==null?null:(AlertAction[])set.toArray(new AlertAction[set.size()]);
		if(actions!=null)
			for (int i = 0; i < actions.length; i++) {
				repository.addAlertAction(actions[i]);
			}		
	}
	
	public void saveConfiguration() {
		
	}

	public HashSet createActions() {
		return createActions(null);
	}
	
	/**
	 * An explicit element takes priority over the file path; the file path is resolved relative to
	 * ZALMERIO_ROOT_PATH.
	 */
	public HashSet createActions(Element elem) {
		
		HashSet actions = new HashSet();
		if(elem!=null){
			// getElementsByTagName finds Actions elements at any depth, in document order, and
			// their actions are merged into one set in which equal actions collapse.
			NodeList nl = elem.getElementsByTagName(ACTIONS_ELE);
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element)nl.item(i);
				actions.addAll(createActionsFromElement(e));
			}			
			return actions;
		} 
		else if(filePath!=null){
			// The path is plain concatenation with ZALMERIO_ROOT_PATH; no separator is added
			// between them.
			Document doc = XMLUtil.parseXML(Configuration.ZALMERIO_ROOT_PATH + filePath); 
			Element docElem = doc.getDocumentElement();
			NodeList nl = docElem.getElementsByTagName(ACTIONS_ELE);
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element)nl.item(i);
				actions.addAll(createActionsFromElement(e));
			}
			return actions;
		}
		return null;
	}

	public HashSet createActionsFromElement(Element elem){
		List l = XMLUtil.getChildsElementsByTagName(elem,XMLActionBuilder.ACTION_ELE);
		HashSet set = new HashSet();
		Element e = null;
		XMLActionBuilder builder = null;
		for (int i = 0; i < l.size(); i++) {
			e = (Element)l.get(i);
			// builderKey names the builder class that getElementForAction recorded when the
			// element was written.
			String className = e.getAttribute(XMLBrainBuilder.BUILDER_KEY);
			if(className!=null){
				builder = (XMLActionBuilder)ClassResourceManager.createObject(className);
				// A null result from createAction is also added, and HashSet keeps a single null.
				set.add(builder.createAction(e));
			}
		}
		return set;
	}

	/**
	 * Media actions are checked first, then type "sysout", which must be a SystemOutAlertAction or
	 * the cast fails. Each call uses a fresh builder of the matching class because the inherited
	 * getActionDescriptor writes that class as builderKey.
	 */
	public Object getActionDescriptor(Document doc, AlertAction action) {
		if(action instanceof MediaAlertAction)
			return new XMLMediaActionBuilder().getActionDescriptor(doc, (MediaAlertAction) action);
		else if(action.getType().equals("sysout"))
			return new XMLSystemOutActionBuilder().getActionDescriptor(doc, (SystemOutAlertAction) action);
		else
			return new XMLActionBuilder().getActionDescriptor(doc, action);
	}
}
