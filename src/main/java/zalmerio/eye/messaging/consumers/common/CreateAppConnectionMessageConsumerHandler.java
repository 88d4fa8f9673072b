/*
 * Opens an application message session from a map payload holding "user" and "password". With
 * security enabled, the checked user's security object is stored in the session under
 * "userSecurity"; with it disabled, the session carries no user. The new session's id goes back in
 * the response.
 */
package zalmerio.eye.messaging.consumers.common;

import java.util.Map;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageSession;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.security.ApplicationSecurityManager;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.ZalmerioSecurityManager;

public class CreateAppConnectionMessageConsumerHandler extends ZalmerioMessageConsumerHandler {
    
    @Override
    public void messageArrived(ZalmeRioMessage message) {
        
        Map map = (Map)message.getData();
        String user = (String)map.get("user");
        String passwd = (String)map.get("password");
        
        ZalmeRioMessageSession session = new ZalmeRioMessageSession();
        
        try {
            if (ZalmerioSecurityManager.getInstance().isEnabled()) {
                UserSecurity sec = ApplicationSecurityManager.getInstance().autenticate(user, passwd);
                // A null result or an exception returns before registerSession, so a failed login
                // registers no session and sends back no session id.
                if (sec == null) {
                    responseMessage.setError("Failed to authenticate");
                    return;
                }
                session.registerObject("userSecurity", sec);
            }
        } catch (Exception e) {
            log.error("Failed to autenticate", e);
            responseMessage.setError("Failed to authenticate", e);
            return;
        }
        
        String id = sesMgr.registerSession(session);
        responseMessage.setSessionId(id);
        
    }
}
