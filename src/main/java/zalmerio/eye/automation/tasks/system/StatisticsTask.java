/*
 * Runs the statistics job when this task executes by calling the statistics manager's
 * runStatistics0 with a fresh JobStatus, unless the task is disabled or its license check says it
 * should not run. getConfiguration records the runtime class name under classKey.
 */
package zalmerio.eye.automation.tasks.system;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.site.statistics.admin.StatisticsManager;

public class StatisticsTask extends XpoTask {

	
	@Override
	public void execute() {
		if (isDisabled()) {
			return ;
		}
		if (!shouldBeExecutedByLicense()) {
			return ;
		}

		StatisticsManager statMgr = StatisticsManager.getInstance();
		statMgr.runStatistics0(new JobStatus());
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", this.getClass().getName());
		return elem;
	}
}
