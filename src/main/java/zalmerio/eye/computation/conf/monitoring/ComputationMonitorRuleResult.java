/*
 * Defines the base for the outcome of one monitoring rule, which records whether the rule was met
 * and starts as false until a setter changes it. A static table maps the same four type keys as
 * ComputationMonitorRule to result class names. createRuleResultByType creates an instance by that
 * name through Configurator, and returns null for a null or unknown key.
 */
package zalmerio.eye.computation.conf.monitoring;

import java.util.HashMap;

import zalmerio.eye.util.Configurator;

public abstract class ComputationMonitorRuleResult{
	protected static HashMap ruleResultClasses = new HashMap();
	
	public static ComputationMonitorRuleResult createRuleResultByType(String type){
		if(type == null)
			return null;
		
		String clsName = (String)ruleResultClasses.get(type);
		if(clsName == null)
			return null;
		return (ComputationMonitorRuleResult)Configurator.createInstance(clsName);
	}
	
	static{
		ruleResultClasses.put("SimpleThreshold","zalmerio.eye.computation.conf.monitoring.rules.SimpleThresholdRuleResult"); 
		ruleResultClasses.put("Knowledge","zalmerio.eye.computation.conf.monitoring.rules.KnowledgeRuleResult"); 
		ruleResultClasses.put("ThresholdCount","zalmerio.eye.computation.conf.monitoring.rules.ThresholdCountRuleResult");
		ruleResultClasses.put("DefaultThreshold","zalmerio.eye.computation.conf.monitoring.rules.DefaultThresholdRuleResult");
		}
	
	protected boolean ruleMet = false;
	public abstract String getType();
	public boolean isRuleMet() {
		return ruleMet;
	}
	public void setRuleMet(boolean ruleMet) {
		this.ruleMet = ruleMet;
	}
	
	
}
