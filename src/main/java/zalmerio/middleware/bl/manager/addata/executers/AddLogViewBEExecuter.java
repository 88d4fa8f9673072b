/*
 * Previews records read through the model's string builder. init prepares a LogViewBEExecuter
 * capped at 10 records, and executeProcess hands it the string builder's log browsing manager and
 * returns its output. A missing model, string builder, manager or delegate gives null.
 */
package zalmerio.middleware.bl.manager.addata.executers;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.StringSimpleBuilder;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.logview.executers.LogViewBEExecuter;

public class AddLogViewBEExecuter extends AddLogDataBEExecuter{

    protected LogViewBEExecuter executer = null;

    @Override
    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }

    @Override
    protected Object executeProcess(AddLogModel logModel) throws Exception {

        StringSimpleBuilder simpleBuilder = logModel == null ? null : logModel.getStringBuilder();
        if(simpleBuilder != null){

            LogBrowsingManager lbm = simpleBuilder.getLogBrowserManager();
            if(executer != null && lbm!= null) {
                executer.setLogBrowsingManager(lbm);
                return executer.execute();
            }
        }

        return null;
    }

    @Override
    public void init(BERequest request) throws Exception {
        super.init(request);
        executer = new LogViewBEExecuter();
        executer.init(request);
        // The 10-record limit is applied after the delegate's own init.
        executer.setNumberOfRecords(10);
    }

}
