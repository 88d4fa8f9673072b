/*
 * Builds a TransactionTimeAlert from a rule-driven status change. It attaches the transaction, a
 * "TIME_INFO" message from the time status info under key "2" when one is present, and the life
 * cycle of the TransactionTimeRule that caused the change. It then tags the alert with the key
 * from buildAlertKey.
 */
package zalmerio.logic.alert.adapters;

import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.alert.types.TransactionTimeAlert;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.status.RuleStatusChangedEvent;
import zalmerio.logic.status.StatusChangedEvent;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.rules.TransactionTimeRule;
import zalmerio.logic.transaction.status.TransactionTimeStatusInfo;

public class TransactionTimeAlertAdapter extends TimeAlertAdapter
{	
	public LogicAlert buildAlert(StatusChangedEvent event, BrainSessionDataRepository _dataRep)
	{		
		// The event must be a RuleStatusChangedEvent, or this cast throws ClassCastException.
		RuleStatusChangedEvent ruleEvent = (RuleStatusChangedEvent)event;
		TransactionTimeAlert alert = new TransactionTimeAlert(_dataRep);

		/*add alert data*/		
		Transaction tran = (Transaction)event.getContextSource();
		// A null transaction, map or entry leaves the alert without data. The transaction is still
		// set, even if null.
		if (tran != null && tran.getStatusInfoMap()!=null)
		{
			TransactionTimeStatusInfo statusInfo = (TransactionTimeStatusInfo)tran.getStatusInfoMap().get("2");
			if (statusInfo != null)
				alert.setAlertData											
						(buildAletErrorInfoMsg(statusInfo,
								"TIME_INFO"));
		}
			
		
		/*set transaction*/
		alert.setTransaction(tran);

		/*set lifecycle*/		
		TransactionTimeRule timeRule = (TransactionTimeRule)ruleEvent.getRuleEventCause().getSource();
		// The rule event's cause source must be a TransactionTimeRule, or the cast above throws.
		alert.setLifeCycle(timeRule.getLifeCycle());

		alert.setEventType(buildAlertKey(event));
		return alert;
	}
}
