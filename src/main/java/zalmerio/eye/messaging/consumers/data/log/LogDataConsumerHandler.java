/*
 * Answers a log page request in three steps called in order from messageArrived: the session's log
 * browsing manager is resolved through getLBM, a page of records is fetched from it according to
 * the message's navigation properties, and that page's RecordsResult becomes the response data.
 */
package zalmerio.eye.messaging.consumers.data.log;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.RecordsResult;

public class LogDataConsumerHandler extends LogMessageConsumerHandler{


	@Override
	public void messageArrived(ZalmeRioMessage message) {
		// getLBM may return null after writing an error to the response, in which case getModel
		// returns null and updateResponse sets no data.
		LogBrowsingManager lbm = getLBM(message, true);
		RecordsMaskTableModel model = getModel(message, lbm);
		updateResponse(message, lbm, model);
	}
	
	protected void updateResponse(ZalmeRioMessage message, LogBrowsingManager lbm, RecordsMaskTableModel model){
		if(model != null){
			RecordsResult result = model.getRecResult();
			if(result != null){
				
				responseMessage.setData(result);
			}
		}
	}
	
	protected RecordsMaskTableModel getModel(ZalmeRioMessage message, LogBrowsingManager lbm) {
		RecordsMaskTableModel RMModel = null;
		if (lbm == null) return null;
		// The page size falls back to the manager's default leap, and a non-numeric "leapsize" is
		// silently ignored: "abc" keeps the default while "200" gives 200.
		int leapsize = lbm.getDefaultLeap();
		try {
			String str = message.getPropertyStr("leapsize", null);
			if(str != null && str.length() > 0) {
				leapsize = Integer.parseInt(str);
			}
		} catch (Exception e) {
		}
		String op = message.getPropertyStr("opdirect", "CURRENT");
		String search = message.getPropertyStr("search", null);
		// Only "true" in any letter case turns on regular expressions; a missing or other value
		// means a plain text search.
		boolean isRegExp = message.getPropertyStr("isRegExp", "false").equalsIgnoreCase("true")? true: false;
		String zoomInKey = message.getPropertyStr("zoomInKey", null);
		// Only the MOVE operation reads moveSteps, which stays 1 when the property is absent or
		// unparsable.
		int moveSteps = 1;
		try {
			String str = message.getPropertyStr("moveSteps", null);
			if(str != null && str.length() > 0) {
				moveSteps = Integer.parseInt(str);
			}
		} catch (Exception e) {
		}
		// Operation names match case-insensitively, and an unrecognized name leaves the model
		// null, so the response carries no data.
		if (op.equalsIgnoreCase("NEXT")) {
			RMModel = lbm.getNextEntries(leapsize,search, isRegExp);
		} else if (op.equalsIgnoreCase("PREV")) {
			RMModel = lbm.getPrevEntries(leapsize,search, isRegExp);
		} else if (op.equalsIgnoreCase("CURRENT")) {
			RMModel = lbm.getCurrentEntries(leapsize,search, isRegExp);
		} else if (op.equalsIgnoreCase("LAST")) {
			RMModel = lbm.getLastEntries(leapsize,search, isRegExp);
		} else if (op.equalsIgnoreCase("START")) {
			RMModel = lbm.getFirstEntries(leapsize,search, isRegExp);
		} else if (op.equalsIgnoreCase("ZOOM_IN")) {
			RMModel  = lbm.getZoomInEntries(leapsize,zoomInKey,null);
		} else if (op.equalsIgnoreCase("ZOOM_IN_WITH_FILTER")) {
			RMModel  = lbm.getZoomInEntries(leapsize,zoomInKey, null, false);
			search = null;
		} else if (op.equalsIgnoreCase("TAIL")) {
			// TAIL, LAST_FILTER_VIEW and MOVE ignore the search text and regex flag.
			RMModel  = lbm.getLastEntries(leapsize);
		} else if (op.equalsIgnoreCase("LAST_FILTER_VIEW")) {
			RMModel  = lbm.getLastFilterEntries(leapsize);
		} else if (op.equalsIgnoreCase("MOVE")) {
			RMModel  = lbm.getMoveEntries(leapsize, moveSteps);
		}
		
		return RMModel;
	}

}
