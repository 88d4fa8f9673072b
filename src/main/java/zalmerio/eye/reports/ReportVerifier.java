/*
 * Verifier whose result carries only a report id and a report runtime id; ReportVerifierResult
 * answers isSuccess and isFailure by looking up that runtime's status in ReportsManager when
 * asked. The ids and the optional sub-report list are saved to and restored from XML attributes on
 * top of the base Verifier configuration. createTaskData turns the ids into task properties,
 * including a viewing URL built from the report's result URL template.
 */
package zalmerio.eye.reports;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierEvent;
import zalmerio.eye.verifiers.VerifierResult;

/**
 * 
 * Verifier that reports the status of a report runtime.
 *
 */
public class ReportVerifier extends Verifier 
{ 	
	private static final long serialVersionUID = 500451121496691156L;
	public static final String REPORT_ID_ATT = "reportId";
	public static final String REPORT_RUNTIME_ID_ATT = "reportRuntimeId";
	public static final String SUB_REPORTS_ATT = "subReports";
	

	
	protected String reportId="";
		
	protected String reportRuntimeId="";
	
	/**
	 * Null until setConfiguration reads the subReports attribute; getConfiguration writes that
	 * attribute only when this is non-null.
	 */
	protected String[] subReports=null;
	
	public ReportVerifier(){		
	}
	
	public ReportVerifier(String reportId,String reportRuntimeId){
		this();
		this.reportId = reportId;
		this.reportRuntimeId = reportRuntimeId;
	}

	public void update(Verifier verifier){
		
	}

	public VerifierResult createEmptyResult(UserContext userContext) throws Exception
	{
		// No status is computed here: the result stores just the two ids and reads the runtime's
		// status later, so the answer reflects the runtime at the time it is queried.
		ReportVerifierResult result = new ReportVerifierResult();
		result.setSource(this);
		result.setReportId(reportId);
		result.setReportRuntimeId(reportRuntimeId);
		return result;
	}
	
	public VerifierResult execute(UserContext userContext) throws Exception{
		return createEmptyResult(userContext);
	}
	
	public VerifierResult execute(UserContext userContext,boolean fireEvents)throws Exception{
		return execute(userContext,fireEvents,false);
	}

	public VerifierResult execute(UserContext userContext,boolean fireEvents,boolean childrenFireEvents)throws Exception{
		VerifierResult result = execute(userContext);
		
		// Listeners are notified only on request; the event carries this verifier and the same
		// result that is returned.
		if(fireEvents)
			fireEvent(new VerifierEvent(this,result));
		return result;
	}	
	
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		
		elem.setAttribute(REPORT_ID_ATT,reportId);
		elem.setAttribute(REPORT_RUNTIME_ID_ATT,reportRuntimeId);
		
		if(subReports!=null){
			// Joins the entries with commas, adding a separator only after the first, e.g.
			// {"a","b"} becomes "a,b"; setConfiguration splits it back the same way.
			StringBuffer subReportsList = new StringBuffer("");
			
			for (int i = 0; i < subReports.length; i++) {
				if( subReportsList.length()!=0)
					subReportsList.append(",");
				subReportsList.append(subReports[i]);
			}
			
			elem.setAttribute(SUB_REPORTS_ATT,subReportsList.toString());
		}
		return elem;
	}
	
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		
		reportId = elem.getAttribute(REPORT_ID_ATT);
		reportRuntimeId = elem.getAttribute(REPORT_RUNTIME_ID_ATT);
		String subReportsList=elem.getAttribute(SUB_REPORTS_ATT);
		if(subReportsList!=null){
			// Inverse of the join in getConfiguration: "a,b" becomes {"a","b"}.
			subReports = subReportsList.split(",");
		}
	}

	public TaskData createTaskData(VerifierResult result) {
		TaskData taskData = new TaskData();
		
		Properties prop = new Properties();
		prop.setProperty("[ZalmeRioReportId]",reportId);
		prop.setProperty("[ZalmeRioReportRuntimeId]",reportRuntimeId);
		// Building the URL needs the report to be registered in ReportsManager, since getReportUrl
		// reads that report's result URL template.
		prop.setProperty("[URL]",getReportUrl(reportId,reportRuntimeId));
		
		taskData.setTaskDataProperties(prop);
		return taskData;
	}

	public static void main(String[] args) throws Exception{
		SiteManagment mgmt = SiteManagment.getInstance();
		// Ad hoc run: fetches a configured verifier by id from the site's verifier manager, points
		// it at one runtime, executes it with events fired and prints both status checks.
		ReportVerifier rv = (ReportVerifier)mgmt.getVerifierManager().getVerfierFromId("DailyReport_1127726776514");
		rv.setReportRuntimeId("1128593449201");
		VerifierResult vr = rv.execute(null,true);
		System.out.println("vr.isFailure()="+vr.isFailure());
		System.out.println("vr.isSuccess()="+vr.isSuccess());
	}

	/**
	 * @return Returns the reportId.
	 */
	public String getReportId() {
		return reportId;
	}
	/**
	 * @param reportId The reportId to set.
	 */
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
	/**
	 * @return Returns the reportRuntimeId.
	 */
	public String getReportRuntimeId() {
		return reportRuntimeId;
	}
	/**
	 * @param reportRuntimeId The reportRuntimeId to set.
	 */
	public void setReportRuntimeId(String reportRuntimeId) {
		this.reportRuntimeId = reportRuntimeId;
	}	
	
	private String getReportUrl(String reportId,String reportRuntimeId){
		ReportsManager mgr = ReportsManager.getInstance();
		Report report = mgr.getReportById(reportId);
		String viewUrl = report.getResultUrl();
		// replaceAll takes a regex, so the brackets are escaped to match the literal placeholder;
		// e.g. template "view?r=[REPORT_ID]&rt=[REPORT_RUNTIME_ID]" with ids 7 and 42 gives
		// "view?r=7&rt=42", and the fixed parameters below are then appended.
		viewUrl = viewUrl.replaceAll("\\[REPORT_ID\\]",reportId);
		viewUrl = viewUrl.replaceAll("\\[REPORT_RUNTIME_ID\\]",reportRuntimeId);
		viewUrl += "&print=true&mail=true";
		
		return viewUrl;
	}
}
