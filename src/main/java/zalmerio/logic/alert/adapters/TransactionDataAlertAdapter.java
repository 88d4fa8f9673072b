/*
 * Builds a TransactionDataAlert for a transaction status change. It attaches the transaction and,
 * when one is present, a message built from the data status info under key "5", labelled
 * "DATA_INFO".
 */
package zalmerio.logic.alert.adapters;

import zalmerio.logic.alert.AlertAdapter;
import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.alert.types.TransactionDataAlert;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.status.StatusChangedEvent;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.status.TransactionDataStatusInfo;

public class TransactionDataAlertAdapter extends  AlertAdapter {

	public LogicAlert buildAlert(StatusChangedEvent event, BrainSessionDataRepository _dataRep)
	{		
		TransactionDataAlert alert = new TransactionDataAlert(_dataRep);
		
		/*set transaction*/
		Transaction tran =  (Transaction)event.getContextSource();
		alert.setTransaction(tran);

		/*set alert data*/
		TransactionDataStatusInfo info = (TransactionDataStatusInfo)
			tran.getStatusInfoMap().get("5");
		
		// Without an entry under "5" the alert carries no data but is still tagged and returned.
		// The transaction and its status info map must be non-null to reach this point.
		if (info!=null)
			alert.setAlertData(
					buildAletErrorInfoMsg(info,
							"DATA_INFO"));
		
		alert.setEventType(buildAlertKey(event));
		return alert;
	}

}
