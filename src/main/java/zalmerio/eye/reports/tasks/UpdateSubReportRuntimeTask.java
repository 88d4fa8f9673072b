/*
 * A report task with no work of its own: run does nothing, and its configuration is just the base
 * ReportTask element naming this class.
 */
package zalmerio.eye.reports.tasks;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.common.JobStatus;

public class UpdateSubReportRuntimeTask extends ReportTask {

	Logger log = Logger.getLogger(UpdateSubReportRuntimeTask.class);

	public static final String UPDATE_SUBREPORT_RUNTIME_TASK_TAG = "UpdateSubReportRuntimeTask";

	/**
	 * Empty, so running this task changes no state.
	 */
	@Override
	public void run(JobStatus jobStatus) {
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if (elem == null) {
			return null;
		}
		return elem;
	}

	/**
	 * Reads nothing from the element; null is simply ignored.
	 */
	@Override
	public void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}
	}

}
