/*
 * Handles export requests: once the "exportLog" check passes and the session's log browsing
 * manager resolves, an export flow packs that log and the resulting file is attached to the
 * response, while any failure becomes the response error.
 */
package zalmerio.eye.messaging.consumers.data.log;

import java.io.File;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.pack.ExportFlow;

public class ExportLogMessageConsumeHandler extends LogMessageConsumerHandler{
	@Override
	public void messageArrived(ZalmeRioMessage message) {
		if(!verify(message, "exportLog")) return;
		LogBrowsingManager lbm = getLBM(message, true);
		if(lbm != null){
			try{
				ExportFlow flow = new ExportFlow();
				flow.setLogBrowsingManager(lbm);
				File f = flow.executePack();
				if(f != null)
					this.responseMessage.setAttachedFiles(new File[]{f});
			} catch (Exception e) {
				log.error("Failed to export log " + lbm, e);
				responseMessage.setError("Failed to export log " + lbm, e);
			}
		}
	}

}
