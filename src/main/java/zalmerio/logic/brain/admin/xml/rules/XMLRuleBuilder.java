package zalmerio.logic.brain.admin.xml.rules;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.brain.admin.xml.XMLBrainBuilder;
import zalmerio.logic.rules.AbstractRule;

/**
 * Rule builder from XML configuration. 
 * This class creates a rule from an XML element (the rule class
 * is taken from a class resource key) and creates an XML element
 * from a rule.
 */
public class XMLRuleBuilder extends XMLBrainBuilder {
    
    public final static String RULE_ELE = "Rule";
    
    public final static String RULE_CLASS_KEY = "ruleKey";
    public final static String RULE_BUILDER_KEY = "ruleBuilderKey";
    
    public final static String ID_ATT = "id";
    public final static String NAME_ATT = "name";
    public final static String DESC_ATT = "desc";
    public final static String RULE_TYPE_ATT = "type";
    
    // rule's system state, stored in the rule descriptor
    public final static String RULE_SYSTEM_STATE_ATT = "systemState";
    
    private static Logger log = Logger.getLogger(XMLRuleBuilder.class);
    
    /**
     * Create a rule element from a DOM object (Element) that comes 
     * from a XML parsed.
     * @param elem (Element)
     * @return the rule, or null if the rule class could not be created
     */
    public AbstractRule createRule(Element elem) {
	
	//get the class handler
	String funcKey = elem.getAttribute(RULE_CLASS_KEY);
	
	//create a rule 
	AbstractRule rule = (AbstractRule)ClassResourceManager.createObject(funcKey);
	if (rule != null) {
	
	    String id = elem.getAttribute(ID_ATT);
	    if (id != null && id.trim().length() > 0) rule.setId(id);

	    String name = elem.getAttribute(NAME_ATT);
	    // Unlike id and desc, an empty name is still set, so a blank name attribute clears any
	    // default name.
	    if (name != null) rule.setName(name);

	    String desc = elem.getAttribute(DESC_ATT);
	    if (desc != null && desc.trim().length() > 0) rule.setDescription(desc);
	}
	
	return rule;
    }
    
    /**
     * Given a rule, create a XML representation, inserting in a 
     * DOM Element object. If it doesn't receive any instance of 
     * DOM Document, it builds a new one.
     * @param doc. An instance of Document object (DOM). If it is null
     * a new Document is built to create the element.
     * @param rule (Rule)
     * @return the element, or null if no Document could be built
     */
    public Element getElementForRule(Document doc, AbstractRule rule) {
	if (doc == null) {
	    try {
		doc = XMLUtil.buildXml();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	
	    // Stop here when no Document could be built, so callers get null instead of a failure on
	    // createElement.
	    if (doc == null) return null;
	}
	Element elem = doc.createElement(RULE_ELE);
	// The builder class is written so createRulesFromElement can pick the matching builder when
	// reading back, for example the lifecycle builder for lifecycle rules.
	elem.setAttribute(RULE_BUILDER_KEY, this.getClass().getName());
	elem.setAttribute(RULE_CLASS_KEY, rule.getClass().getName());
	if (rule.getId() != null) elem.setAttribute(ID_ATT, rule.getId());
	if (rule.getName() != null) elem.setAttribute(NAME_ATT, rule.getName());
	if (rule.getDescription() != null) {
	    elem.setAttribute(DESC_ATT, rule.getDescription());
	}
	return elem;
    }
        
    /**
     * Create a XML descriptor element from a rule, including
     * the rule type and system state
     * @param doc DOM Document to create the element in
     * @param rule the rule to describe
     * @return the descriptor element, or null on failure
     */
    public Element getRuleDescriptor(Document doc, AbstractRule rule) {
	Element elem = null;
	try {
	    // A null result from getElementForRule shows up as an exception here and is logged, so
	    // null is returned.
	    elem = getElementForRule(doc, rule);
	    elem.setAttribute(RULE_TYPE_ATT, rule.getRuleType());
	    elem.setAttribute(RULE_SYSTEM_STATE_ATT, String.valueOf(rule.getSystemState()));
	} catch (Exception e) {
	    log.error("failed to create element from rule " + rule.getId(), e);
	}
	
	return elem;
    }
    
    /**
     * From a XML element, retrieve a rule
     * @param elem XML Element with a rule descriptor
     */
    public AbstractRule createRuleFromDescriptor(Element elem) {
	// Throws if the rule class could not be created, since createRule then returns null.
	AbstractRule rule = createRule(elem);
	// Set again without the blank check, so a missing id attribute gives the rule an empty id.
	rule.setId(elem.getAttribute(ID_ATT));
	
	String ruleType = elem.getAttribute(RULE_TYPE_ATT);
	if (ruleType != null && ruleType.trim().length() > 0) {
	    rule.setRuleType(ruleType);
	}
	
	String systemStateStr = elem.getAttribute(RULE_SYSTEM_STATE_ATT);
	if (systemStateStr != null && systemStateStr.length() > 0) {
	    // Throws NumberFormatException on a non-numeric value; unlike the type, a whitespace-only
	    // value is not skipped.
	    rule.setSystemState(Integer.parseInt(systemStateStr));
	}
	return rule;
    }
	
}
