/*
 * Admin rule that, when given a transaction, fires an execution status carrying a new RuleResult
 * whose source is this rule and whose context is the transaction. It checks no condition and sets
 * no status on the result. A null entity, or one that is not a Transaction, is ignored without
 * firing anything.
 */
package zalmerio.logic.transaction.rules;

import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.rules.AdminRule;
import zalmerio.logic.rules.RuleResult;
import zalmerio.logic.rules.TransactionRule;
import zalmerio.logic.transaction.data.Transaction;

public class TransactionAdminRule extends AdminRule implements TransactionRule{

	public static final String TRANSACTION_ADMIN_TYPE = "TransactionAdmin";
	public TransactionAdminRule() {
	}

	@Override
	public void execute(NodeRuntimeInstance entity) {

		if(entity != null && entity instanceof Transaction){
			 execute((Transaction)entity);
		}
	}
 
	@Override
	public void execute(Transaction trans){
		
		if(trans == null)
			return;

		RuleResult res = new RuleResult();
		res.setSource(this);
		res.setContextSource(trans);
		
		fireExecutionStatus(res);
	}
}
