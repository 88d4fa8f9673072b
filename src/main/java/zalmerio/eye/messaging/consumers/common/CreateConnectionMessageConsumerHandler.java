/*
 * Opens a web message session for a client. It authenticates either by user and password or, when
 * a "clusterKey" entry is present, by a time-stamped cluster key checked against its encrypted
 * copy. A successful check stores the user security object in the session under "userSecurity".
 * With web security disabled, no check runs and the session has no user. The authenticated flag
 * decides at the end whether the session is registered and its id returned.
 */
package zalmerio.eye.messaging.consumers.common;

import java.util.Map;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageSession;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.crypto.CryptoUtil;

public class CreateConnectionMessageConsumerHandler extends ZalmerioMessageConsumerHandler {
    
    @Override
    public void messageArrived(ZalmeRioMessage message) {
        
        Map map = (Map)message.getData();
        String user = (String)map.get("user");
        String passwd = (String)map.get("password");

        ZalmeRioMessageSession session = new ZalmeRioMessageSession();
        // Starts true so that with security disabled the session is still registered; every
        // failure path below sets it false.
        boolean authenticated = true;
        
        try {
            if (WebSecurityManager.getInstance().isSecurityEnabled()) {
                
                UserSecurity sec = null;

                String clusterKey = (String)map.get("clusterKey");
                
                if (clusterKey == null || clusterKey.length() <= 0) {
                    //regular login with user/password
                    sec = WebSecurityManager.getInstance().autenticate(user, passwd);
                    
                } else {
                    //cluster login: the user/password are not checked; instead the cluster key must end with
                    //a timestamp within one hour of now and match the decrypted "clusterEnc" value,
                    //in which case the system user is used

                    String timestampStr = (String)map.get("timestamp");
                    // A missing or non-numeric timestamp leaves -1, which fails the timestamp > 0
                    // test below.
                    long timestamp = -1;
                    try {
                        timestamp = Long.parseLong(timestampStr);
                    } catch (Exception e) {}

                    long now = System.currentTimeMillis();
                    // The timestamp must lie less than one hour (3,600,000 ms) on either side of
                    // now; for example, now 5,000,000 and timestamp 2,000,000 differ by 3,000,000
                    // and pass. The timestamp > 0 test comes before endsWith, so a null timestamp
                    // string never reaches that call.
                    if (clusterKey.length() > 10 && timestamp > 0 && now - timestamp < 1000L*60*60
                            && timestamp - now < 1000L*60*60 && clusterKey.endsWith(timestampStr)) {
                        String clusterKeyEnc = (String)map.get("clusterEnc");

                        if (clusterKeyEnc != null && clusterKeyEnc.length() > 0) {
                            String keyDec = CryptoUtil.decryptFromHex(clusterKeyEnc);
                            if (keyDec != null && keyDec.equals(clusterKey)) {
                                sec = SystemUserConext.getSystemUserContext().getUser();
                            }
                        }
                    }
                }

                if (sec != null) {
                    session.registerObject("userSecurity", sec);
                } else {
                    authenticated = false;
                    responseMessage.setError("Authentication failure");
                }
            }
        } catch (Exception e) {
            authenticated = false;
            log.error("Authentication failure", e);
            responseMessage.setError("Authentication failure", e);
        }
        
        if (authenticated) {
            String id = sesMgr.registerSession(session);
            responseMessage.setSessionId(id);
        }
        
    }
}
