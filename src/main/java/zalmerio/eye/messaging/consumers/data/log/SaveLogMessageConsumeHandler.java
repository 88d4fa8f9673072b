/*
 * Saves the session's current log definition through the admin site manager, once the "editLog"
 * check passes and the log resolves.
 */
package zalmerio.eye.messaging.consumers.data.log;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.UserSecurity;

public class SaveLogMessageConsumeHandler extends LogMessageConsumerHandler{
	@Override
	public void messageArrived(ZalmeRioMessage message) {
		if(!verify(message, "editLog")) return;
		LogBrowsingManager lbm = getLBM(message, true);
		if(lbm != null){
			try {
				
				UserSecurity user =  getUser(message);
				// A null user is allowed to save; a user without edit rights on this log gets no
				// save and no error in the response.
				if(user == null || user.isModuleMemberEditable(lbm.getId())){
					
					try {
						SiteManagment.getAdminInstance().addLogBrowser(lbm);
					} catch (Exception e) {
						log.error("Failed to save log " + lbm,  e);
						responseMessage.setError("Failed to save log" ,  e);
					}
				}
			} catch (Exception e) {
				log.error("Failed to get user",  e);
				responseMessage.setError("Failed to get user" ,  e);
			}
		}
	}
}
