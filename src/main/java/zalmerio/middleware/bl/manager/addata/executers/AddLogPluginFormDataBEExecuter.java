/*
 * Supplies the log browsing manager for a plugin log source: it is taken from the given builder
 * when one is set, and otherwise loaded by log id through AddLogDataHandler.
 */
package zalmerio.middleware.bl.manager.addata.executers;

import org.apache.commons.lang3.StringUtils;

import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.addata.AddLogDataHandler;

public class AddLogPluginFormDataBEExecuter extends BEExecuter {

    protected String logId;

    protected SimpleLogBrowserBuilder logBuilder;

    @Override
    protected Object executeProcess() throws Exception {
        // The builder takes precedence, so when both are set logId is ignored; with no builder and
        // an empty or null logId the result is null.
        if(logBuilder != null) {
            return logBuilder.getLogBrowserManager();
        } else if(StringUtils.isNotEmpty(logId)){
            AddLogDataHandler handler = new AddLogDataHandler();
            return handler.getLogBrowsingMager(logId, false);
        }

        return null;
    }


    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public SimpleLogBrowserBuilder getLogBuilder() {
        return logBuilder;
    }

    public void setLogBuilder(SimpleLogBrowserBuilder logBuilder) {
        this.logBuilder = logBuilder;
    }
}
