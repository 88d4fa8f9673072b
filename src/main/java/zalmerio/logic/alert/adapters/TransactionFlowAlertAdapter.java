/*
 * Builds a TransactionFlowAlert for a transaction status change. It attaches the transaction and a
 * "FLAW_INFO" message taken from the topology status info under key "1", or under key "4" when "1"
 * has no entry.
 */
package zalmerio.logic.alert.adapters;

import zalmerio.logic.alert.AlertAdapter;
import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.alert.types.TransactionFlowAlert;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.status.StatusChangedEvent;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.status.TransactionTopologyStatusInfo;

public class TransactionFlowAlertAdapter extends AlertAdapter
{

	public LogicAlert buildAlert(StatusChangedEvent event, BrainSessionDataRepository _dataRep)
	{		
		TransactionFlowAlert alert = new TransactionFlowAlert(_dataRep);
		
		/*set transaction*/
		Transaction tran = (Transaction)event.getContextSource();
		alert.setTransaction(tran);
		
		// A null transaction or status info map skips the alert data, but the alert is still
		// tagged and returned.
		if (tran !=null && tran.getStatusInfoMap()!=null)
		{
			TransactionTopologyStatusInfo info = (TransactionTopologyStatusInfo)
				tran.getStatusInfoMap().get("1");
			if (info != null)
				 alert.setAlertData(
						buildAletErrorInfoMsg(info,
								"FLAW_INFO"));
			else
			{
				// The entry under "4" is passed on without a null check, so a null value reaches
				// buildAletErrorInfoMsg.
				info = (TransactionTopologyStatusInfo)
				tran.getStatusInfoMap().get("4");
				
				alert.setAlertData(
						buildAletErrorInfoMsg(info,
								"FLAW_INFO"));
			}
			
		}		
		
		alert.setEventType(buildAlertKey(event));
		return alert;
	}
	

}
