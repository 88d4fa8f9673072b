/*
 * Fires due transaction time rules. It repeatedly takes the head of the queue the data picks to
 * run next, asks that queue's rule how long remains until activation at the given time, and when
 * the answer is zero or less, removes the transaction and executes the rule.
 */
package zalmerio.logic.brain.timer;

import java.util.LinkedList;

import org.quartz.JobExecutionContext;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.rules.TransactionTimeRule;
import zalmerio.logic.util.LogicMediaManager;

public class TranLifeCycleJob extends LifeCycleJob {
	public void execute(JobExecutionContext context) {
	}

	public void executeTransactionsRule(LifeCycleData data, long time) {
		// Stops at the first head that is not due, an empty queue or a negative index. Each pass
		// asks for the index again, so successive passes may work on different queues.
		while(executeRule(data, time))
			;
	}

	protected boolean executeRule(LifeCycleData data, long time) {
		int indexToRun = data.getIndexToRun();
		if (indexToRun < 0)
			return false;

		LinkedList list = data.getLogics()[indexToRun];
		
		if (list.isEmpty())
			return false;
			
		Transaction tran = (Transaction)list.getFirst();
		
		if(tran == null)
			return false;
		
		TransactionTimeRule rule
		= (TransactionTimeRule)data.getRules()[indexToRun];
		
		long interval
		= rule.calculateNextActivationInterval(tran, time);
		
		if(interval <= 0) {
			// The transaction leaves the queue before the rule runs, so an exception from execute
			// does not leave it at the head; the exception still propagates out of the loop.
			list.removeFirst();
			DBMedia db = null;
			try {
				rule.execute(tran, time);
			} finally {
				if (db != null)
					LogicMediaManager.getInstance().closeMedia(db);
			}
			return true;
		}

		return false;
	}
}
