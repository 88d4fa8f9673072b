/*
 * Report task that runs only when it is enabled, allowed by the license, and online logic is
 * active.
 */
package zalmerio.logic.automation;

import zalmerio.eye.automation.tasks.logic.report.ReportTask;
import zalmerio.logic.ConfigMgr;

public class OnlineReportTask extends ReportTask {
    public void execute() {
    	if (isDisabled())
    		return;
    	if (!shouldBeExecutedByLicense())
    		return;
    	
    	if (ConfigMgr.getInstance().getXpoLogicConf().isOnlineActive())
    		super.execute();
    }
}
