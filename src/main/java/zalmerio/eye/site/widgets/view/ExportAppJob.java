/*
 * Scheduled job that, when fired, looks up an app deployment by its id and passes the export work
 * to the jobs manager as a queued job instead of running it inline. Its only state is an app id
 * and an integer index. setConfiguration and getConfiguration map them to and from attributes of
 * the scheduler's XML element, and ExportAppJobBuilder fills them when it builds the scheduled
 * operation.
 */
package zalmerio.eye.site.widgets.view;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.widgets.ZalmeRioExportAppJobBuilder;
import zalmerio.eye.scheduler.XpoJob;
import zalmerio.eye.scheduler.XpoJobExecutionContext;

public class ExportAppJob extends XpoJob {
	
	Logger log = Logger.getLogger(ExportAppJob.class);
	
	public static final String APP_ID_ATT = "appId";
	public static final String INDEX_ATT = "index";
	
	protected String appId = "";
	protected int index = 0;
	
	@Override
	public void execute(XpoJobExecutionContext context) {
		super.execute(context);
	}
	
	@Override
	public void execute() {
		// When shouldBeExecutedByLicense refuses, the job returns without a lookup or a log entry.
		if (!shouldBeExecutedByLicense()) {
			return;
		}
		try {
			AppDeploy appDeploy = AppsManager.getInstance().getAppDeploy(appId);
			// A missing deployment is logged rather than thrown, and other exceptions are caught
			// and logged below, so failures do not reach the caller.
			if (appDeploy == null) {
				log.error("Can not run job since dashboard does not exist - " + getAppId());
			} else {
				ZalmeRioExportAppJobBuilder builder = new ZalmeRioExportAppJobBuilder();
				builder.setAppId(appId);
				builder.setIndex(index);
				builder.setAppDeploy(appDeploy);
				ZalmeRioJobsManager.getInstance().addJob(builder.createZalmeRioQueueJob());
			}
		} catch (Exception e) {
			log.error("Failed to execute app job for " + getAppId(), e);
		}
	}
	
	@Override
	public void setConfiguration(Element element) {
		setAppId(element.getAttribute(APP_ID_ATT));
		int index = 0;
		try {
			// A missing attribute reads as an empty string, which fails to parse, so the index
			// falls back to 0; text such as "abc" also gives 0.
			index = Integer.parseInt(element.getAttribute(INDEX_ATT));
		} catch (Exception e) {}
		setIndex(index);
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(APP_ID_ATT, getAppId());
		elem.setAttribute(INDEX_ATT, String.valueOf(getIndex()));
		return elem;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}	
}
