/*
 * Returns the ids of the log browsers a caller may see, as an Object array in the response data.
 * With web security enabled, the user security stored in the caller's session builds a UserContext
 * for the filtered lookup; otherwise all log browser ids are listed.
 */
package zalmerio.eye.messaging.consumers.data;

import java.util.ArrayList;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageSession;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserContext;

/**
 * Gets logs list
 *
 */
public class GetLogsListMessageConsumerHandler extends ZalmerioMessageConsumerHandler {

    @Override
    public void messageArrived(ZalmeRioMessage message) {
        SiteManagment mgmt = SiteManagment.getInstance();
        
        ModuleMember[] mema = null;
        if (WebSecurityManager.getInstance().isSecurityEnabled()) {
            try {

                ZalmeRioMessageSession session = getSession(message);

                UserSecurity userSec = (UserSecurity)session.getObject("userSecurity");
            
                UserContext userContext = new UserContext();
                // A session without a stored "userSecurity" object gets no lookup, so the reply is
                // an empty array.
                if (userSec != null) {
                    userContext.setUser(userSec);

                    mema = mgmt.getAllLogBrowsersIds(userContext, false, true);
                }
            
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        } else {
            try {
            mema = mgmt.getAllLogBrowsersIds();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        ArrayList arr = new ArrayList();
        // Exceptions in either branch are only printed and leave mema null, so the loop adds
        // nothing and an empty array is still sent.
        for (int i = 0; mema != null && i < mema.length; i++) {
            arr.add(mema[i].getId());
        }
        
        responseMessage.setData(arr.toArray());
    }
}
