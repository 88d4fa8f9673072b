/*
 * Reports whether a settings file copy is running, for polling, with no audit entry. It loads the
 * model and, when that holds a job status, returns unfinished with the job's current status text;
 * otherwise it returns finished with a fixed message.
 */
package zalmerio.middleware.bl.manager.administration.settings.executors;

import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.settings.SettingsHandler;
import zalmerio.middleware.bl.manager.administration.settings.pojo.FileCopyResp;

public class FileCopyStatusBEExecuter extends BEExecuter {

    public static final String FILE_COPY_STATUS = "fileCopyStatusBEExecuter";

    public FileCopyStatusBEExecuter() {
        setCacheKey(FILE_COPY_STATUS);
    }

    @Override
    public AuditMessage getAuditMessage(){
        return NO_AUDIT;
    }
    @Override
    protected Object executeProcess() throws Exception {
        loadModel();
        FileCopyResp res = new FileCopyResp();
        if(model != null) {
            // The loaded model is cast without a type check, so it must be a SettingsHandler.
            SettingsHandler handler = (SettingsHandler) model;
           if(handler.getJobStatus() != null) {
               res.setFinished(false);
               res.setMessage(handler.getJobStatus().getCurrentStatus());
               return res;
           }
        }
        res.setFinished(true);
        res.setMessage("No file copy is in progress.");
        return res;
    }
}
