/*
 * Runs a list of reports by id. The XML configuration holds one Report child per id. Execute looks
 * each id up in the reports manager, generates the report, saves the generated data and, when
 * enabled, runs its report verifier. It returns early for disabled tasks or when the license check
 * fails.
 */
package zalmerio.eye.automation.tasks.reports;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportGenerator;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportVerifier;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.util.XMLUtil;

public class ReportTask extends XpoTask{

	protected static final Logger log = Logger.getLogger(ReportTask.class);
	static Logger evtlog = Logger.getLogger("events");

	public final static String ATT_REPORT_ID = "id";
	public final static String REPORT_TAG = "Report";

	public final static String TYPE_REPORT_TASK = "reports";


	/**
	 * Report ids as strings; null until setConfiguration or setReportsIds runs, and execute and
	 * getConfiguration iterate it, so one of those must be called first.
	 */
	protected ArrayList reportsIds;
	protected boolean runVerifierTasks = true;

	public ReportTask(){
		super();
		setType(TYPE_REPORT_TASK);
	}

	public void execute(){
		

		if(isDisabled())
			return;
		
		if(!shouldBeExecutedByLicense())
			return;


		ReportsManager mgr = ReportsManager.getInstance();

		// Ids with no matching report are skipped; an exception from one report is logged and the
		// loop moves on to the next id.
		for(int i = 0; i < reportsIds.size(); i++){
			String id = (String) reportsIds.get(i);
			Report r = mgr.getReportById(id);
			if(r != null){
				try {
					ReportGenerator gen = r.getGenerator();

					ReportRuntime runtime = gen.generateReport();
					if(runtime != null){
						// Save data
						runtime.saveData();
						ReportVerifier rv = r.getReportVerifier(runtime);
						// Verifiers run only after the data is saved, and only when
						// runVerifierTasks is set and the report supplies a verifier.
						if(runVerifierTasks && rv != null){
							rv.execute(null, true); // Execute verifiers                            
						}
					}
				} catch(Exception e){
					log.error("Failed to execute report task", e);
				}

			}
		}

	}


	public void setConfiguration(Element elem){
		super.setConfiguration(elem);

		// Rebuilds the list from scratch with one id per Report child, in document order; a child
		// without an id attribute adds an empty string.
		List list = XMLUtil.getChildsElementsByTagName(elem, REPORT_TAG);
		reportsIds = new ArrayList();
		for(int i = 0; i < list.size(); i++){
			Element e = (Element) list.get(i);
			reportsIds.add(e.getAttribute(ATT_REPORT_ID));
		}
	}


	public Element getConfiguration(Document doc){
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", "zalmerio.eye.automation.tasks.reports.ReportTask");
		Element e = null;
		// Writes one Report child per id, the form setConfiguration reads back.
		for(int i = 0; i < reportsIds.size(); i++){
			e = doc.createElement("Report");
			e.setAttribute(ATT_REPORT_ID, (String) reportsIds.get(i));
			elem.appendChild(e);
		}
		return elem;
	}

	public ArrayList getReportsIds(){
		return reportsIds;
	}


	public void setReportsIds(ArrayList _reportsIds){
		// A null argument is ignored, keeping the current list.
		if(_reportsIds == null) return;
		this.reportsIds = _reportsIds;
	}

	public boolean isRunVerifierTasks(){
		return runVerifierTasks;
	}


	public void setRunVerifierTasks(boolean runVerifierTasks){
		this.runVerifierTasks = runVerifierTasks;
	}
}
