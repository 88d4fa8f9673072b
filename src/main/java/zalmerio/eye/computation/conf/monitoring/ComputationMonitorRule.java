/*
 * Defines the base for monitoring rules that are evaluated against computation results, where each
 * subclass names its type and builds a result object. A static table maps short type keys to fully
 * qualified class names. createRuleByType creates an instance by class name through Configurator,
 * and returns null for a null or unknown key. getConfiguration writes a MonitoringRule element
 * that carries the runtime class name, and setConfiguration does nothing at this level.
 */
package zalmerio.eye.computation.conf.monitoring;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.util.Configurator;

public abstract class ComputationMonitorRule {

	public static final String MONITORING_RULE_TAG = "MonitoringRule";
	public static final String CLASS_KEY_ATT = "classKey";
	
	/**
	 * Both names are built once, when the class loads, from the configuration singleton's default
	 * health type; for a type "X" they are "X_Filter" and "X_knowledge", and later changes to that
	 * type are not reflected here.
	 */
	public static String riskFilterType = ComputationConfiguration.getInstance().getDefaultHealthType()+"_Filter";
	public static String riskContentType = ComputationConfiguration.getInstance().getDefaultHealthType()+"_knowledge";
	
	/**
	 * Its four keys are the same as the keys of the result-class table in
	 * ComputationMonitorRuleResult.
	 */
	protected static HashMap ruleClasses = new HashMap();
	static{ 
		ruleClasses.put("SimpleThreshold","zalmerio.eye.computation.conf.monitoring.rules.SimpleThresholdRule"); 
		ruleClasses.put("Knowledge","zalmerio.eye.computation.conf.monitoring.rules.KnowledgeRule"); 
		ruleClasses.put("ThresholdCount","zalmerio.eye.computation.conf.monitoring.rules.ThresholdCountRule");
		ruleClasses.put("DefaultThreshold","zalmerio.eye.computation.conf.monitoring.rules.DefaultThresholdRule");
		}

	public abstract String getRuleType();

	public abstract ComputationMonitorRuleResult getResult(ComputationResults zalmerioResults);

	public void setConfiguration(Element elem) {
		
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(MONITORING_RULE_TAG);
		// The attribute stores the concrete class name from getClass, not the short key that
		// createRuleByType looks up.
		elem.setAttribute(CLASS_KEY_ATT, this.getClass().getName());
		return elem;
	}
	
	public static ComputationMonitorRule createRuleByType(String type){
		if(type == null)
			return null;
		
		String clsName = (String)ruleClasses.get(type);
		if(clsName == null)
			return null;
		
		return (ComputationMonitorRule)Configurator.createInstance(clsName);
	}
}
