/*
 * Subclasses turn a status-change event into a LogicAlert, and this base supplies two helpers for
 * them. The first builds the key "statusType_old_new" that paradigms use to find actions attached
 * to a transition. The second flattens one tag type's error info into "[tag]#value@" text, which
 * LogicAlert.setErrorInfoProp splits back apart.
 */
package zalmerio.logic.alert;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.status.StatusChangedEvent;
import zalmerio.logic.transaction.status.TransactionStatusInfo;

/**Abstract class for alert status adapter 
 * 
 * 
 */
public abstract  class AlertAdapter {

	public abstract LogicAlert buildAlert(StatusChangedEvent evt, BrainSessionDataRepository brainDataSesRepository);
	
	protected String buildAlertKey(StatusChangedEvent evt) {
		// A missing old or new status counts as 0, so type "Time" with old null and new 3 gives
		// "Time_0_3".
		return createActionsKeyForAlert(evt.getStatusType(), evt.getOldStatus()==null?0:evt.getOldStatus().getStatus(), evt.getNewStatus()==null?0:evt.getNewStatus().getStatus());
	}
	
	public static String createActionsKeyForAlert(String statusType, int oldStatus, int newStatus) {
		StringBuffer buf = new StringBuffer(statusType);
		buf.append("_");
		buf.append(oldStatus);
		buf.append("_");
		buf.append(newStatus);
		
		return buf.toString(); 
	}
	
	/**
	 * The error info map holds, for each tag type, a map from tag name to value. Each entry adds
	 * "[name]#value@" in HashMap iteration order. The result is "" when the type is absent or its
	 * map is empty.
	 */
	protected String buildAletErrorInfoMsg(TransactionStatusInfo statInfo, String tagType)  {
		String msgStr = "";
		HashMap filesNamesMap = statInfo.getErrorInfoMap();
		if (filesNamesMap== null || !filesNamesMap.containsKey(tagType))
			return msgStr;
		
		HashMap tagsMap = (HashMap) filesNamesMap.get(tagType);
		if (tagsMap == null|| tagsMap.isEmpty())
			return msgStr;
		
 		String tagValVect = null;
 		
 		Set tagsValuesSet = tagsMap.keySet() ;
 		Iterator it = tagsValuesSet.iterator();
 		while (it.hasNext()) {
			String tagVal = (String) it.next();
			tagValVect = (String)tagsMap.get(tagVal);
			String tagFullName =  "["+tagVal+"]";
			msgStr += tagFullName +"#"+tagValVect+"@";
		}
		return msgStr;
	}
	
}
