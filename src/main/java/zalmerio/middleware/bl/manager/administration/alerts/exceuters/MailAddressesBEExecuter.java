/*
 * Builds the mail address list for a list view. It starts with the addresses AlertsHandler returns
 * for the user. It then adds the recipients of each email alert in the cached MonitorModel,
 * failure alerts first, then positive ones. Duplicates are not removed, so an address known to the
 * handler and also used in an alert appears twice.
 */
package zalmerio.middleware.bl.manager.administration.alerts.exceuters;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.core.pojo.Email;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.MonitorModel;
import zalmerio.middleware.bl.manager.administration.alerts.AlertsHandler;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.EmailAlert;

public class MailAddressesBEExecuter extends ListViewBEExecuter{
	
	private AlertsHandler handler;

	public MailAddressesBEExecuter() {
		this.handler = new AlertsHandler();
	}

	@Override
	protected List<Object> getListModel() throws Exception {
		List<Email> result = new ArrayList<Email>();
		List<Email> coreEmailAddress = handler.getAllEmailsAddresses(getUserContext());
		result.addAll(coreEmailAddress);
		Object monitorCachedData = getCachedData("monitorCacheKey");
		// Without a MonitorModel under "monitorCacheKey", only the handler's addresses are listed.
		if(monitorCachedData instanceof MonitorModel){
			
			List<Email> failureMails = loadEmailsFromAlertsList(((MonitorModel) monitorCachedData).getFailureAlerts());
			List<Email> positiveMails = loadEmailsFromAlertsList(((MonitorModel) monitorCachedData).getPositiveAlerts());
			result.addAll(failureMails);
			result.addAll(positiveMails);
		}
		
		return convert(result, new Object());
	}

	/**
	 * Only EmailAlert entries contribute. An alert with a null recipient list is skipped, and null
	 * recipients inside a list are dropped. For example, to = [x, null, y] adds two Email objects,
	 * for x and y, in that order.
	 */
	private List<Email> loadEmailsFromAlertsList(List<Object> alerts) {
		List<Email> result = new ArrayList<Email>();
		for (Object alertObj : alerts) {
			if(alertObj instanceof EmailAlert){
				EmailAlert emailAlert = (EmailAlert)alertObj;
				List<String> tos = emailAlert.getTo();
				if(tos == null){
					continue;
				}
				for (String to : tos) {
					if(to != null){
						result.add(new Email(to));
					}
				}
			}
		}
		return result;
	}

}
