/*
 * Static registry that maps "Entity_statusType" keys to adapter instances. The three public
 * lookups differ only in the entity prefix they add. Callers get back null when nothing is
 * registered and must check for it.
 */
package zalmerio.logic.alert;

import java.util.HashMap;

import zalmerio.logic.alert.adapters.EdgeTimeAlertAdapter;
import zalmerio.logic.alert.adapters.TransactionDataAlertAdapter;
import zalmerio.logic.alert.adapters.TransactionFlowAlertAdapter;
import zalmerio.logic.alert.adapters.TransactionTimeAlertAdapter;
import zalmerio.logic.status.StatusChangedEvent;

public class AlertStatusAdapterFactory {

	private static AlertStatusAdapterFactory current = new AlertStatusAdapterFactory();
	protected static HashMap map = null;
	
	static {
		// Only Transaction and Edge keys are registered, so getAlertAdapterForRoutineEvent returns
		// null for every event with this map. Keys 1 and 4 both map to TransactionFlowAlertAdapter
		// instances.
		map = new HashMap();
		map.put("Transaction_2" , new TransactionTimeAlertAdapter());
		map.put("Edge_3" , new EdgeTimeAlertAdapter());
		map.put("Transaction_4" , new TransactionFlowAlertAdapter());
		map.put("Transaction_1" , new TransactionFlowAlertAdapter());
		
		map.put("Transaction_5" , new TransactionDataAlertAdapter());
		
	}

	
	public static AlertAdapter getAlertAdapterForTransactionEvent(StatusChangedEvent evt)
	{
		return getAlertAdapterForEvent("Transaction",evt);
	}

	public static AlertAdapter getAlertAdapterForRoutineEvent(StatusChangedEvent evt)
	{
		return getAlertAdapterForEvent("Routine",evt);
	}

	public static AlertAdapter getAlertAdapterForEdgeEvent(StatusChangedEvent evt)
	{
		return getAlertAdapterForEvent("Edge",evt);
	}

	
	private static AlertAdapter getAlertAdapterForEvent(String type,StatusChangedEvent evt)
	{
		// For example, an edge event whose status type is "3" looks up "Edge_3" and gets the
		// EdgeTimeAlertAdapter.
		return  (AlertAdapter)map.get(type+"_"+evt.getStatusType());
	}
	
	
}
