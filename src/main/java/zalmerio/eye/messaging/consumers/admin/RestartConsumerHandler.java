/*
 * Restarts the server on request by running a restart job flagged as manual, after message
 * verification and an admin check.
 */
package zalmerio.eye.messaging.consumers.admin;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.scheduler.RestartZalmeRioJob;
import zalmerio.eye.security.UserSecurity;

public class RestartConsumerHandler extends ZalmerioMessageConsumerHandler {

	@Override
	public void messageArrived(ZalmeRioMessage message) {
		if (!verify(message, null))
			return;
		try {
			SiteManagment.getInstance();
			SiteAdministrator admin = SiteManagment.getAdminInstance();
	
			admin.getServerAdministrator();
			UserSecurity user = getUser(message);
			// The denial applies only when a user record is resolved and that user is not an
			// admin; with no resolved user, the restart proceeds.
			if(user != null && user.getUser() != null && !user.getUser().isAdmin()){
				responseMessage.setError("Operation is denied.");
				return;
			}
			getUserContext(user);

			// The job is marked manual before execute is called, and any exception it throws is
			// reported through responseMessage below.
			RestartZalmeRioJob restartZalmeRioJob = new RestartZalmeRioJob();
			restartZalmeRioJob.setManual(true);
			restartZalmeRioJob.execute();
			
		} catch (Exception e) {
			log.error("Failed to restart for message "
					+ getErrorProperties(message), e);
			responseMessage.setError("Failed to restart for message "
					+ getErrorProperties(message), e);
		}
	}
}
