/*
 * Holds an array of RoutineRule and runs them on a routine in array order, either all of them or
 * only those in one group. getRulesByGroup returns the matching subset as a new array. clone gives
 * the copy its own array of cloned rules.
 */
package zalmerio.logic.rules;

import java.util.ArrayList;

import zalmerio.logic.routine.data.Routine;

/**
 * <p>
 * Title: RoutineRuleCollections
 * </p>
 * 
 */
public class RoutineRuleCollections extends RuleCollections {

	RoutineRule[] rules = null;

	/**
	 * invoke all rules on a routine
	 */
	public void execute(Routine routine) {
		executeByGroup(routine, null);
	}

	/**
	 * invoke rules on a routine for a certain  group
	 * 
	 * @param routine
	 * @param group -
	 *            if null, all rules are executed
	 * 
	 */

	public void executeByGroup(Routine routine, String group) {
		// A null routine or an unset rule array makes this a no-op.
		if (routine == null || rules == null)
			return;
		for (int i = 0; i < rules.length; i++) {
			if (group == null) {
				rules[i].execute(routine);

			} else {
				// Group matching is exact, case-sensitive string equality.
				if (rules[i].getRuleGroup().equals(group))
					rules[i].execute(routine);
			}
		}
	}

	public RoutineRule[] getRulesByGroup(String group) {
		ArrayList list = new ArrayList();
		for (int i = 0; i < rules.length; i++) {
			if (rules[i].getRuleGroup().equals(group))
				list.add(rules[i]);
		}
		// Returns an empty array when no rule matches.
		return (RoutineRule[]) list.toArray(new RoutineRule[list.size()]);
	}

	public RoutineRule[] getRules() {
		return rules;
	}

	public void setRules(RoutineRule[] rules) {
		this.rules = rules;
	}

	public Object clone() throws CloneNotSupportedException {
		RoutineRuleCollections result = (RoutineRuleCollections) super.clone();
		// A null array stays null in the copy.
		if (rules != null) {
			RoutineRule[] newRules = new RoutineRule[rules.length];
			for (int i = 0; i < newRules.length; i++) {
				// Each rule is cloned, so the copy's rules do not share state with the originals.
				newRules[i] = (RoutineRule) rules[i].clone();
			}
			result.rules = newRules;
		}
		return result;
	}
}
