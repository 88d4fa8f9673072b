/*
 * Handles a prepare-report message by passing the message properties and a UserContext for the
 * sender to ReportAPIHelper.prepareReportAPI. If looking up the user throws, the failure is only
 * logged and the context carries a null user, so the prepare call still runs. A failure from that
 * call is logged and set as the response error.
 */
package zalmerio.eye.messaging.consumers.reports;

import java.util.Properties;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.reports.api.ReportAPIHelper;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;

public class PrepareReportMessageConsumerHandler extends ZalmerioMessageConsumerHandler {

	@Override
	public void messageArrived(ZalmeRioMessage message) {

		Properties prop = message.getProperties();

		UserSecurity userSecurity = null;

		try {
			userSecurity = getUser(message);
		} catch (Exception e1) {
			log.error("Failed to get user message ", e1);
		}
		
		
		UserContext userContext = new UserContext();
		userContext.setUser(userSecurity);
		
		boolean success = true;
		String msg = "";
		try {
			ReportAPIHelper.prepareReportAPI(prop, userContext);
		} catch (Exception e) {
			success = false;
			msg = e.getMessage();
			log.error("Failed to prepare report ", e);
			responseMessage.setError("Failed to prepare report", e);
		}

	}

}
