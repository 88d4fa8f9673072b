/*
 * Event whose source is the executed rule; it carries that rule's execution result, and getRule
 * casts the source back.
 */
package zalmerio.logic.rules;

import java.util.EventObject;

/**
 * <p>
 * Title: RuleEvent
 * </p>
 * 
 */
public class RuleEvent extends EventObject {
	private static final long serialVersionUID = 3018116585019975310L;
	protected RuleResult result;

	public RuleEvent(Rule source) {
		super(source);
	}

	public RuleResult getResult() {
		return result;
	}

	public void setResult(RuleResult result) {
		this.result = result;
	}

	public Rule getRule() {
		return (Rule) getSource();
	}
}
