/*
 * Adds a lifecycle attribute to the rule's XML form, read as a long in createRule and written back
 * in getElementForRule, with the parent builder handling the common attributes.
 */
package zalmerio.logic.brain.admin.xml.rules;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.logic.rules.AbstractRule;
import zalmerio.logic.rules.LifeCycleRule;

public class XMLLifeCycleRuleBuilder extends XMLRuleBuilder {
    public final static String LIFE_CYCLE_ATT = "lifecycle";
    
    public AbstractRule createRule(Element elem) {
	LifeCycleRule rule = (LifeCycleRule)super.createRule(elem);
	String lifecycle = elem.getAttribute(LIFE_CYCLE_ATT);
	// A missing or blank attribute keeps the rule's own lifecycle, and non-numeric text makes
	// parseLong throw.
	if (lifecycle != null && lifecycle.trim().length() > 0) {
	    rule.setLifeCycle(Long.parseLong(lifecycle));
	}
	
	return rule;
    }
    

    public Element getElementForRule(Document doc, AbstractRule rule) {
	Element elem = super.getElementForRule(doc, rule);
	// Written as text so that createRule can parse it back.
	elem.setAttribute(LIFE_CYCLE_ATT, String.valueOf(((LifeCycleRule)rule).getLifeCycle()));
	
	return elem;
    }
        
}
