package zalmerio.logic.rules;

import java.util.ArrayList;

import zalmerio.logic.edge.RoutineLogicEdge;

/**
 * <p>
 * Title: EdgeRuleCollections
 * </p>
 * 
 */
public class EdgeRuleCollections extends RuleCollections {

	EdgeRule[] rules = null;

	/**
	 * invoke all rules on an edge
	 */
	public void execute(RoutineLogicEdge edge) {
		executeByGroup(edge, null);
	}

	/**
	 * invoke rules on an edge for a certain rule group
	 * 
	 * @param edge
	 * @param group -
	 *            if null, all rules are executed
	 * 
	 */

	public void executeByGroup(RoutineLogicEdge edge, String group) {
		// A null edge or an unset rule array makes this a no-op.
		if (edge == null || rules == null)
			return;
		for (int i = 0; i < rules.length; i++) {
			if (group == null) {
				rules[i].execute(edge);

			} else {
				// Every rule must have a non-null group, or this throws NullPointerException.
				if (rules[i].getRuleGroup().equals(group))
					rules[i].execute(edge);
			}
		}
	}

	/**
	 * Throws NullPointerException when no rules have been set.
	 */
	public EdgeRule[] getRulesByGroup(String group) {
		ArrayList list = new ArrayList();
		for (int i = 0; i < rules.length; i++) {
			if (rules[i].getRuleGroup().equals(group))
				list.add(rules[i]);
		}
		return (EdgeRule[]) list.toArray(new EdgeRule[list.size()]);
	}

	public EdgeRule[] getRules() {
		return rules;
	}

	public void setRules(EdgeRule[] rules) {
		this.rules = rules;
	}

	/**
	 * Rules are cloned one by one so the copy does not share rule state with the source.
	 */
	public Object clone() throws CloneNotSupportedException {
		EdgeRuleCollections result = (EdgeRuleCollections) super.clone();
		if (rules != null) {
			EdgeRule[] newRules = new EdgeRule[rules.length];
			for (int i = 0; i < newRules.length; i++) {
				newRules[i] = (EdgeRule)rules[i].clone();
		}
			result.rules = newRules;
		}
		return result;
	}
}
