/*
 * Scheduled job that, when fired, looks up a widgets view by its id through
 * AppsManager.getDashboard and queues the export work with the jobs manager rather than running it
 * inline. Its state is a view id and an integer index. getConfiguration writes them to the
 * scheduler's XML element, setConfiguration reads them back, and ExportWidgetsViewJobBuilder fills
 * them.
 */
package zalmerio.eye.site.widgets.view;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.widgets.ZalmeRioExportWidgetsViewJobBuilder;
import zalmerio.eye.scheduler.XpoJob;
import zalmerio.eye.scheduler.XpoJobExecutionContext;

public class ExportWidgetsViewJob extends XpoJob {
	
	Logger log = Logger.getLogger(ExportWidgetsViewJob.class);
	
	public static final String VIEW_ID_ATT = "viewId";
	public static final String INDEX_ATT = "index";
	
	protected String viewId = "";
	protected int index = 0;
	
	@Override
	public void execute(XpoJobExecutionContext context) {
		super.execute(context);
	}
	
	@Override
	public void execute() {
		// A refusal from shouldBeExecutedByLicense ends the run without logging.
		if (!shouldBeExecutedByLicense()) {
			return;
		}
		try {
			WidgetsView view = AppsManager.getInstance().getDashboard(viewId);
			// An unknown view id is logged rather than thrown, and any other exception is caught
			// and logged below, so lookup and queueing failures do not propagate.
			if (view == null) {
				log.error("Can not run job since dashboard does not exist - " + getViewId());
			} else {
				ZalmeRioExportWidgetsViewJobBuilder builder = new ZalmeRioExportWidgetsViewJobBuilder();
				builder.setViewId(viewId);
				builder.setIndex(index);
				builder.setView(view);
				ZalmeRioJobsManager.getInstance().addJob(builder.createZalmeRioQueueJob());
			}
		} catch (Exception e) {
			log.error("Failed to execute dashboard job for " + getViewId(), e);
		}
	}
	
	@Override
	public void setConfiguration(Element element) {
		setViewId(element.getAttribute(VIEW_ID_ATT));
		int index = 0;
		try {
			// An absent or non-numeric index attribute reads as an empty or bad number, fails to
			// parse and leaves index at 0.
			index = Integer.parseInt(element.getAttribute(INDEX_ATT));
		} catch (Exception e) {}
		setIndex(index);
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(VIEW_ID_ATT, getViewId());
		elem.setAttribute(INDEX_ATT, String.valueOf(getIndex()));
		return elem;
	}

	public String getViewId() {
		return viewId;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}	
}
