/*
 * Adds filter collections from the message data to the message's log browsing manager, optionally
 * clearing the existing filters first and then saving the browser through the admin site
 * management. The response data is the added id, or the ids joined by commas when the data is a
 * list.
 */
package zalmerio.eye.messaging.consumers.data.log.filter;

import java.util.List;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.messaging.consumers.data.log.LogMessageConsumerHandler;
import zalmerio.eye.security.UserSecurity;

public class AddFilterConsumerHandler extends LogMessageConsumerHandler {

	public void messageArrived(ZalmeRioMessage message) {
		LogBrowsingManager lbm = getLBM(message, true);
		if (lbm != null) {
			boolean doClearFilters = message.getProperty("clearFilters", false);
			if (doClearFilters) {
				lbm.getFilterManager().clearFilters();
			}
			String id = addFilter(lbm, message);
			boolean doSave = message.getProperty("doSave", false);
			if (doSave) {
				try {
					UserSecurity user = getUser(message);
					// Saves when no user is found or when the user may edit this module; otherwise
					// the save is skipped without an error.
					if (user == null || user.isModuleMemberEditable(lbm.getId())) {
						SiteManagment.getAdminInstance().addLogBrowser(lbm);
					}
				} catch (Exception exp) {
					log.error("Failed to save log " + lbm.getName() + " (" + lbm.getId() + ")", exp);
					// After a failed save the id is still set as response data below.
					responseMessage.setError("Failed to save log " + lbm.getName() + " (" + lbm.getId() + ")", exp);
				}
			}
			responseMessage.setData(id);
		}
	}

	protected String addFilter(LogBrowsingManager lbm, ZalmeRioMessage message) {
		if (message.getData() instanceof List) {
			StringBuffer buffer = new StringBuffer();
			List list = (List) message.getData();
			for (int i = 0; i < list.size(); i++) {
				Object object = list.get(i);
				String id = addFilterCollection(lbm, message, object);
				// Null elements become "-" so positions stay aligned, e.g. [a, null, b] gives
				// "a,-,b".
				if (id == null) {
					id = "-";
				}
				if (buffer.length() > 0) {
					buffer.append(",");
				}
				buffer.append(id);
			}
			return buffer.toString();
		} else {
			return addFilterCollection(lbm, message, message.getData());
		}
	}

	protected String addFilterCollection(LogBrowsingManager lbm, ZalmeRioMessage message, Object filterCol) {
		// An element that is not a FilterCollection throws ClassCastException, which is not caught
		// in this class.
		FilterCollection col = (FilterCollection) filterCol;
		if (col != null) {
			lbm.getFilterManager().addFilterCollection(col);
			return col.getId();
		} else {
			return null;
		}
	}


}
