/*
 * Base class for report tasks. The generator and sub-report runtime are passed in through setters,
 * and subclasses read them in run, so both must be set before run is called. stop() only raises
 * the isCanceled flag that subclasses poll, and getConfiguration writes a ReportTask element that
 * carries the concrete class name.
 */
package zalmerio.eye.reports.tasks;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.reports.SubReportGenerator;
import zalmerio.eye.reports.SubReportRuntime;

public class ReportTask {

	public static final String REPORT_TASK_TAG = "ReportTask";

	public static final String ATT_CLASS_KEY = "classKey";

	protected SubReportGenerator generator = null;

	protected SubReportRuntime subReportRuntime = null;

	/**
	 * Set to true by stop() and never reset here, so a stopped task stays canceled if it is run
	 * again.
	 */
	protected boolean isCanceled = false;

	protected Logger log = Logger.getLogger(getClass());

	/**
	 * Does nothing; subclasses override it with their work.
	 */
	public void run(JobStatus jobStatus) {

	}

	public void stop() {
		isCanceled = true;
	}

	/**
	 * @return the generator
	 */
	public SubReportGenerator getGenerator() {
		return generator;
	}

	/**
	 * @param generator
	 *            the generator to set
	 */
	public void setGenerator(SubReportGenerator generator) {
		this.generator = generator;
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(ReportTask.REPORT_TASK_TAG);
		if (elem == null) {
			return null;
		}
		// Uses the runtime class, so each subclass's element names its own concrete type even
		// though the tag is always ReportTask.
		elem.setAttribute(ReportTask.ATT_CLASS_KEY, getClass().getName());
		return elem;
	}

	/**
	 * Only guards against null; the base class reads nothing from the element.
	 */
	public void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}
	}

	/**
	 * @return the sub report runtime
	 */
	public SubReportRuntime getSubReportRuntime() {
		return subReportRuntime;
	}

	/**
	 * @param subReportRuntime
	 *            the sub report runtime to set
	 */
	public void setSubReportRuntime(SubReportRuntime subReportRuntime) {
		this.subReportRuntime = subReportRuntime;
	}

}
