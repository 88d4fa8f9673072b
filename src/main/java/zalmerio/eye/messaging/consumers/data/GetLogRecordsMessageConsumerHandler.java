/*
 * Returns one log record per message. The log's browsing manager is kept in the message session
 * under "lbm", so later messages on the same session reuse it. The record at index 0 of a
 * one-entry result goes back as its string form.
 */
package zalmerio.eye.messaging.consumers.data;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageSession;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;

/**
 * Gets the next record of a log
 *
 */
public class GetLogRecordsMessageConsumerHandler extends ZalmerioMessageConsumerHandler {

    @Override
    public void messageArrived(ZalmeRioMessage message) {
        SiteManagment mgmt = SiteManagment.getInstance();
        
        LogBrowsingManager lbm = null;
        
        ZalmeRioMessageSession ses = null;
        RecordsMaskTableModel result = null;
        String logId = (String) message.getData();
        try {
            if (message.getSessionId() != null) {
                ses = sesMgr.getSession(message.getSessionId());
                if (ses != null) {
                    lbm = (LogBrowsingManager) ses.getObject("lbm");
                }

                else 
                    responseMessage.setProperty("error", "Session id is null for message: "+message.getMessageId());
                // The payload's log id is only used when the session has no manager yet.
                if (lbm == null) {
                    lbm = mgmt.getLogBrowserManager(logId);
                    ses.registerObject("lbm", lbm);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without a session id, or after an exception, lbm can stay null and the response then
        // carries no data.
        if (lbm != null)
            result = lbm.getNextEntries(1);
        
        if (result != null) {
            String record = result.getRecordAt(0).toString(); 
            
            responseMessage.setData(record);
        }
    }
}
