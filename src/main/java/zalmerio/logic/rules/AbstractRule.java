/*
 * Base for rules: it holds a type, a group (default "defaultGroup"), a system state and registered
 * RuleListener objects. fireExecutionStatus notifies the listeners in the order they were added,
 * with a fresh event for each. clone copies the listener list, so a clone's listeners can change
 * apart from the original while still sharing the listener objects.
 */
package zalmerio.logic.rules;

import java.util.ArrayList;

import zalmerio.logic.common.LogicEntity;

/**
 * <p>
 * Title: AbstractRule
 * </p>
 * 
 * <p>
 * Description: common functionality for rules
 * </p>
 * 
 */
public abstract class AbstractRule extends LogicEntity implements Rule,
		Cloneable {

	// default rule group
	public static final String DEFAULT_RULE_GROUP = "defaultGroup";

	/**
	 * Duplicates are allowed, so a listener added twice is notified twice, and remove drops one
	 * occurrence.
	 */
	protected ArrayList listenerList = new ArrayList();

	protected String ruleType = null;

	protected String ruleGroup = DEFAULT_RULE_GROUP;

	protected int systemState;

	public void addExecutionStatusListener(RuleListener l) {
		listenerList.add(l);
	}

	public void removeExecutionStatusListener(RuleListener l) {
		listenerList.remove(l);
	}

	protected void fireExecutionStatus(RuleResult result) {
		for (int i = 0; i < listenerList.size(); i++) {
			RuleListener l = (RuleListener) listenerList.get(i);
			// Each listener receives its own RuleEvent carrying the same result.
			l.ruleExecutionStatus(createRuleEvent(result));
		}
	}

	protected RuleEvent createRuleEvent(RuleResult result) {
		RuleEvent event = new RuleEvent(this);
		event.setResult(result);
		return event;
	}

	public String getRuleType() {
		return ruleType;
	}

	public void setRuleType(String ruleType) {
		this.ruleType = ruleType;
	}

	public String getRuleGroup() {
		return ruleGroup;
	}

	public void setRuleGroup(String ruleGroup) {
		this.ruleGroup = ruleGroup;
	}
	
	public Object clone() {
		try {
			 AbstractRule obj =(AbstractRule) super.clone();
			 // Without this copy, both rules would add to and remove from one list.
			 obj.listenerList = (ArrayList) listenerList.clone();
			 return obj;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;	
	}

	public int getSystemState() {
		return systemState;
	}

	public void setSystemState(int systemState) {
		this.systemState = systemState;
	}
}
