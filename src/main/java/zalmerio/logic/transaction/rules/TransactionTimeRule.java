/*
 * Lifecycle rule that compares a transaction's age with the inherited lifecycle length and fires a
 * result with status 2 once the age reaches that length. It stays silent when the transaction's
 * type "1" status equals TopologyStatusLogic.CLOSE_STATUS. It also computes how much time remains
 * until that point, so callers can schedule the next check. The one-argument variants use the
 * current clock.
 */
package zalmerio.logic.transaction.rules;

import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.common.RuntimeInstance;
import zalmerio.logic.rules.LifeCycleRule;
import zalmerio.logic.rules.RuleResult;
import zalmerio.logic.rules.TransactionRule;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionStatus;
import zalmerio.logic.transaction.status.TopologyStatusLogic;

/**
* A LogicRule that fires a failed result for a transaction that is not closed
* once current time - created time >= transaction life cycle
*/
 public class TransactionTimeRule extends LifeCycleRule implements TransactionRule {

	public static final String TRANSACTION_LIFE_CYCLE_TYPE="TransactionLifeCycle";
	public static final String TRANSACTION_WARN_LIFE_CYCLE_TYPE="TransactionWarnLifeCycle";

	public TransactionTimeRule(){
	

	
	}

	@Override
	public void execute(NodeRuntimeInstance entity) {
		
		if(entity == null || entity instanceof Transaction == false)
			return;
		
		execute((Transaction)entity);
	}
	
	@Override
	public void execute(Transaction trans){
		
		execute(trans, System.currentTimeMillis());
	}
	
 	/**
 	 * Taking the time as a parameter allows checks against a fixed clock. With created 1000,
 	 * lifecycle 500 and timeStamp 1500, the delta of 500 fires; at 1499 it does not.
 	 */
 	public void execute(Transaction trans, long timeStamp){
		
		if(trans == null)
			return;
		TransactionStatus status = trans.getStatusByType("1");
		if(status != null && status.equals(TopologyStatusLogic.CLOSE_STATUS))
			return;
		
		long created = trans.getCreatedTimeStamp();
		long delta = timeStamp - created;
		//test if lifecycle has been exceeded
		if(delta >= getLifeCycle()){
			
			RuleResult res = new RuleResult();
			res.setStatus(2);
			res.setSource(this);
			res.setContextSource(trans);
			fireExecutionStatus(res);
		}
	}
	
	public long calculateNextActivationInterval(RuntimeInstance entity){
		
		return calculateNextActivationInterval(entity, System.currentTimeMillis());
	}
	
	@Override
	public long calculateNextActivationInterval(RuntimeInstance entity, long timeStamp) {
		
		if(entity == null)
			return -1L;
		
		Transaction trans = (Transaction)entity;
		long created = trans.getCreatedTimeStamp();
		// Gives the time remaining until expiry. With created 1000, lifecycle 500 and timeStamp
		// 1200, the result is 300. Past expiry the value is negative, and a null entity gives -1.
		long completedTS = created + getLifeCycle();
		return completedTS - timeStamp;
	}

}
