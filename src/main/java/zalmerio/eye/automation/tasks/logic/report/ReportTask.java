/*
 * Runs a list of reports by id: each one found in the ReportsManager is generated, its data saved,
 * and its verifier executed when there is one. The ids are read from and written to Report child
 * elements, and updateTasks rewrites them through the report id mapping. execute also drops from
 * the list any id whose report no longer exists, so dropped ids are not written back by
 * getConfiguration.
 */
package zalmerio.eye.automation.tasks.logic.report;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportGenerator;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportVerifier;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class ReportTask extends XpoTask {

	static Logger log = Logger.getLogger(ReportTask.class.getName());
	static Logger evtlog = Logger.getLogger("events");
	public static final String ATT_REPORT_ID = "id";
	public static final String REPORT_TAG = "Report";
	public static final String TYPE_REPORT_TASK  = "reports";

	protected ArrayList reportsIds;

	public ReportTask() {
		setType(TYPE_REPORT_TASK );
	}

	public void execute() {
		if (isDisabled()) {
			return;
		}

		if(!shouldBeExecutedByLicense()){
			return;
		}
		
		ReportsManager mgr = ReportsManager.getInstance();

		for (int i = 0; i < reportsIds.size(); i++) {

			String id = (String) reportsIds.get(i);
			Report r = mgr.getReportById(id);

			// Example: with ids a, b, c and b missing, b is removed at index 1, the list becomes
			// a, c, and c is then handled at index 1.
			if (r == null) {
				reportsIds.remove(i);
				reportsIds.trimToSize();
				// the next id has moved into this index
				i--;
			} else {
				try {

					ReportGenerator gen = r.getGenerator();
					ReportRuntime runtime = gen.generateReport();
					if (runtime != null) {
						runtime.saveData();

						ReportVerifier rv = r.getReportVerifier(runtime);
						if (rv != null) {
							rv.execute(null, true);
						}
					}
				} catch (Exception e) {
					log.error("Failed to execute report task", e);
				}
			}
		}
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		List list = XMLUtil.getChildsElementsByTagName(elem, REPORT_TAG);
		reportsIds = new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);
			reportsIds.add(e.getAttribute(ATT_REPORT_ID));
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey",
				ReportTask.class.getName());
		Element e = null;
		for (int i = 0; i < reportsIds.size(); i++) {
			e = doc.createElement(REPORT_TAG);
			e.setAttribute(ATT_REPORT_ID, (String) reportsIds.get(i));
			elem.appendChild(e);
		}
		return elem;
	}

	public ArrayList getReportsIds() {
		return reportsIds;
	}

	public void setReportsIds(ArrayList _reportsIds) {
		// A null list is ignored and the current ids are kept.
		if (_reportsIds == null)
			return;

		reportsIds = _reportsIds;
	}

	public void updateTasks(PackingUnitIdsMaps idsMap) {
		if (idsMap == null || reportsIds == null) {
			return;
		}

		// The same list object is cleared and refilled in its original order, so references
		// obtained through getReportsIds see the new ids.
		String[] repIds = new String[reportsIds.size()];
		for (int i = 0; i < reportsIds.size(); i++) {
			repIds[i] = (String) reportsIds.get(i);
		}

		ZalmerioUtil.replaceValuesByKey(repIds, idsMap.getReportsIdsMapping());
		reportsIds.clear();
		for (int i = 0; i < repIds.length; i++) {
			reportsIds.add(repIds[i]);
		}
	}
}
