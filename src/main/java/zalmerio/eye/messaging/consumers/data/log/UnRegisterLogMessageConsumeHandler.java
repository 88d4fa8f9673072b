/*
 * Disposes of the log browsing manager cached under the message's register key and clears that
 * session slot; an unknown session is ignored.
 */
package zalmerio.eye.messaging.consumers.data.log;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageSession;
import zalmerio.eye.LogBrowsingManager;

public class UnRegisterLogMessageConsumeHandler extends LogMessageConsumerHandler{
	@Override
	public void messageArrived(ZalmeRioMessage message) {
		String key = getRegisterKey(message);
		ZalmeRioMessageSession ses = sesMgr.getSession(message.getSessionId());
		if(ses != null){
			LogBrowsingManager lbm = (LogBrowsingManager) ses.getObject(key);
			if(lbm != null)
				lbm.dispose();
			// The slot is cleared even when no manager was stored there.
			ses.unregisterObject(key);
		}
		
	}
}
