/*
 * Turns transaction status changes into stored alerts. For each event it builds an actions key
 * from the status type and the old and new status values, and goes on only if the transaction's
 * paradigm has actions for that key. It then picks an adapter for the event and asks the shared
 * TransactionsAlertManager whether the paradigm's alert policy allows firing. If so, the adapter
 * builds the alert and the session repository's alerts handler stores it.
 */
package zalmerio.logic.alert;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.status.Status;
import zalmerio.logic.status.StatusChangedEvent;
import zalmerio.logic.status.StatusChangedListener;
import zalmerio.logic.transaction.data.Transaction;

public class TransactionStatusEventListener  implements StatusChangedListener
{
	
	protected BrainSessionDataRepository brainDataSesRepository;
	public TransactionStatusEventListener(BrainSessionDataRepository _brainDataSesRepository)
	{
		this.brainDataSesRepository = _brainDataSesRepository;
	}

	public void statusChanged(StatusChangedEvent event)
	{
		String eventType = event.getStatusType();
		// The context source must be a Transaction; any other type throws ClassCastException
		// before the null check.
		Transaction tran = (Transaction)event.getContextSource();
		if (eventType==null || tran==null)
			return;
		
		Status newStat = event.getNewStatus();
		Status oldStat = event.getOldStatus();
		if (oldStat==null || newStat==null)
			return;
		
		boolean isContainAlert = tran.getTransactionParadigm().isContainActions
			(AlertAdapter.createActionsKeyForAlert(eventType, oldStat.getStatus(), newStat.getStatus()));
		
		if (isContainAlert)
		{
			AlertAdapter adapter = AlertStatusAdapterFactory.getAlertAdapterForTransactionEvent(event);
			if (adapter!=null)
			{
				TransactionsAlertManager alertMgr = TransactionsAlertManager.getInstance();
				boolean fireAlert = true;
				if (alertMgr!=null)
				{
					// The policy check also advances that paradigm's alert counter, so it runs
					// once per matching event.
					fireAlert = alertMgr.checkTranPolicyStatus(tran.getTransactionParadigmID());
					if (fireAlert) {
						LogicAlert alert  =adapter.buildAlert(event,brainDataSesRepository);
						if (alert != null)
							brainDataSesRepository.getAlertsHandler().createNewAlert(alert);
					}				
				}
			}
		}
		
	}

	
}
