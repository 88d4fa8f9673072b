/*
 * Holds an array of TransactionRule and runs them on a transaction in array order, either all of
 * them or only one group. getRulesByGroup returns the matching subset. clone copies each rule but
 * never fails as a whole: null entries stay null, and a rule that cannot be cloned is logged and
 * left null at its index.
 */
package zalmerio.logic.rules;

import java.util.ArrayList;

import org.apache.log4j.Logger;

import zalmerio.logic.transaction.data.Transaction;

/**
 * <p>
 * Title: TransactionRuleCollection
 * </p>
 * 
 */
public class TransactionRuleCollection extends RuleCollections {

	TransactionRule[] rules = null;
	/**
	 * Each collection gets the logger for this class, and clone uses it.
	 */
	Logger log = Logger.getLogger(TransactionRuleCollection.class);

	/**
	 * invoke all rules on a transaction
	 */
	public void execute(Transaction transaction) {
		executeByGroup(transaction, null);
	}

	/**
	 * invoke rules on a transaction for a certain rule group
	 * 
	 * @param transaction
	 * @param group -
	 *            if null, all rules are executed
	 * 
	 */

	public void executeByGroup(Transaction transaction, String group) {
		// A null transaction or an unset rule array makes this a no-op.
		if (transaction == null || rules == null)
			return;
		for (int i = 0; i < rules.length; i++) {
			if (group == null) {
				rules[i].execute(transaction);

			} else {
				// Only rules whose group equals the given name run.
				if (rules[i].getRuleGroup().equals(group))
					rules[i].execute(transaction);
			}
		}
	}

	public TransactionRule[] getRulesByGroup(String group) {
		ArrayList list = new ArrayList();
		for (int i = 0; i < rules.length; i++) {
			if (rules[i].getRuleGroup().equals(group))
				list.add(rules[i]);
		}
		return (TransactionRule[]) list.toArray(new TransactionRule[list.size()]);
	}

	public TransactionRule[] getRules() {
		return rules;
	}

	public void setRules(TransactionRule[] rules) {
		this.rules = rules;
	}

	public Object clone() throws CloneNotSupportedException {
		TransactionRuleCollection result = (TransactionRuleCollection) super
				.clone();
		if (rules != null) {
			TransactionRule[] newRules = new TransactionRule[rules.length];
			// For example, with three rules where the second throws on clone, the copy holds
			// [clone0, null, clone2] and keeps the same length.
			for (int i = 0; i < newRules.length; i++) {
				try {
					if (rules[i] != null)
					   newRules[i] = (TransactionRule) rules[i].clone();
				} catch (Exception e) {
					log.error("Faild to clone transactionRule index " + i, e);
				}
			}
			result.rules = newRules;
		}
		return result;
	}
}
