package zalmerio.logic.brain.admin.xml.rules;

import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.xml.XMLConfigurationBuilder;
import zalmerio.logic.rules.AbstractRule;
import zalmerio.logic.rules.Rule;

public class XMLRulesBuilder extends XMLConfigurationBuilder {

    public final static String RULES_BUILDER_ELE = "RulesBuilder";
    public final static String XML_FILE_ATT = "xmlFile";
    public final static String RULES_ELE = "Rules";
    
    protected String filePath;
    
    
    public XMLRulesBuilder() {
	
    }
    
    public XMLRulesBuilder(String filePath) {
	this();
	this.filePath = filePath;
    }
    
    public Element getConfiguration(Document doc) {
	return null;
    }

    public void setConfiguration(Element elem) {
	filePath = elem.getAttribute(XML_FILE_ATT);
	// Only a blank path is turned into null, so createRules then finds no file to read.
	if (filePath != null && filePath.trim().length() == 0) filePath = null;
    }
    
    public void loadConfiguration() {
	BrainConfigurationRepository repository = BrainConfigurationRepository.getRepository();
	this.loadConfiguration(repository);
    }
    
    public void loadConfiguration(BrainConfigurationRepository repository) {
	loadConfiguration(repository, null);
    }

    public void loadConfiguration(BrainConfigurationRepository repository, Element elem) {
	HashSet set = createRules(elem);
	// A null set, meaning neither an element nor a file path, adds nothing to the repository.
	Rule[] rules = (set == null ? null : (Rule[])set.toArray(new Rule[set.size()]));
	
	if (rules != null) {
	    for (int i = 0; i < rules.length; i++) {
		repository.addRule(rules[i]);
	    }
	}
    }
    
    public void saveConfiguration() {
	
    }
    
    /**
     * Create rules taking from file path configuration
     */
    public HashSet createRules() {
	return createRules(null);
    }
    
    /**
     * Create rules from the Rules elements under the given element,
     * or from the configured file when the element is null.
     * @param elem
     * @return the rules, or null if there is neither an element nor a file path
     */
    public HashSet createRules(Element elem) {
	
	// Results go into a HashSet, so rules that compare equal are kept only once.
	HashSet result = new HashSet();
	
	if (elem != null) {
	    NodeList nl = elem.getElementsByTagName(XMLRulesBuilder.RULES_ELE);
	    for (int i = 0; i < nl.getLength(); i++) {
		Element e = (Element)nl.item(i);
		result.addAll(createRulesFromElement(e));
	    }
	    
	    // An element given here takes priority, and the configured file is not read.
	    return result;
	}
	
	if (filePath != null) {
	    // The path is taken as relative to the ZALMERIO root; the result is used without a null
	    // check.
	    Document doc = XMLUtil.parseXML(Configuration.ZALMERIO_ROOT_PATH + filePath);
            Element docElem = doc.getDocumentElement();
            NodeList nl = docElem.getElementsByTagName(XMLRulesBuilder.RULES_ELE);
	    for (int i = 0; i < nl.getLength(); i++) {
		Element e = (Element)nl.item(i);
		result.addAll(createRulesFromElement(e));
	    }
	    
	    return result;
	}
	
	return null;
    }
    
    /**
     * Create a set of rules that is under an element.
     * @param elem
     */
    public HashSet createRulesFromElement(Element elem) {
	
	HashSet set = new HashSet();
	List l = XMLUtil.getChildsElementsByTagName(elem, XMLRuleBuilder.RULE_ELE);
	
	//create rules
	XMLRuleBuilder builder = null;
	Element e = null;
	for (int i = 0; i < l.size(); i++) {
	    e = (Element)l.get(i);

	    String className = e.getAttribute(XMLRuleBuilder.RULE_BUILDER_KEY);
	    // A missing attribute gives an empty name rather than null, so every Rule element reaches
	    // createObject; a name that cannot be created fails on the next line.
	    if (className != null) {
		builder = (XMLRuleBuilder)ClassResourceManager.createObject(className);
	    	set.add(builder.createRuleFromDescriptor(e));
	    }
	}
	
	return set;
    }
    
    /**
     * Create a rule descriptor using a DOM Element
     * @param rule
     */
    public Object getRuleDescriptor(Document doc, AbstractRule rule) {
	// A plain XMLRuleBuilder is used whatever the rule class, so attributes added by subclasses
	// such as the lifecycle are not written.
	return (new XMLRuleBuilder()).getRuleDescriptor(doc, rule);
    }
}
