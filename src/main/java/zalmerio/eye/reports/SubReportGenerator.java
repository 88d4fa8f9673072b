package zalmerio.eye.reports;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.reports.tasks.ReportTask;
import zalmerio.eye.util.XMLUtil;

/**
 * Produces one run of a sub-report: generateSubReport creates a SubReportRuntime with its own
 * directory, runs the configured ReportTask objects in order against it, then combines its
 * data-report statuses by the sub-report's status rule. The tasks come from setConfiguration or
 * setReportTask, one of which must run first. stopGenerating may come from another thread: it sets
 * isCanceled, which ends the task and status loops, and stops the task in currentTask, a field
 * read and written only under this object's lock.
 */
public class SubReportGenerator { 	
	public static final String SUB_REPORT_GENERATOR_TAG = "SubReportGenerator";

	public static final String ATT_CLASS_KEY = "classKey";
	public static final String ATT_RUNTIME_CLASS = "runtimeClass";
		
	protected static final Logger log = Logger.getLogger(SubReportGenerator.class);

	protected SubReport subReport = null;
	protected ReportTask reportTask[] = null;
	protected ReportTask currentTask;
	protected boolean isCanceled;
	
	/**
	 * Class name of the SubReportRuntime subclass to create; null means the plain
	 * SubReportRuntime.
	 */
	protected String runtimeClass = null;
	
	public SubReportGenerator(){
	}
	
	public SubReportGenerator(SubReport subReport){
		this.subReport = subReport;
	}

	public void setConfiguration(Element elem){
		if(elem==null)
			return;
		
		runtimeClass = XMLUtil.getAttribute(elem,ATT_RUNTIME_CLASS,null);


		List list = XMLUtil.getChildsElementsByTagName(elem,"ReportTask");
		reportTask = new ReportTask[list.size()];
		for(int i=0;i<reportTask.length;i++){
			Element e = (Element)list.get(i);
			String reportTaskClass = e.getAttribute(ATT_CLASS_KEY);
			if(reportTaskClass!=null && reportTaskClass.length()>0){
				// A slot whose classKey is empty, or whose creation yields null, stays null;
				// runTasks and getConfiguration skip such slots.
				reportTask[i] = (ReportTask)ClassResourceManager.createObject(reportTaskClass);
				if(reportTask[i]!=null){
					reportTask[i].setGenerator(this);
					reportTask[i].setConfiguration(e);
				}
			}
		}

	}

	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(SUB_REPORT_GENERATOR_TAG);		
		elem.setAttribute(ATT_CLASS_KEY,this.getClass().getName());
		if(getRuntimeClass()!=null){
			elem.setAttribute(ATT_RUNTIME_CLASS,getRuntimeClass());
		}
		// reportTask stays null until setConfiguration or setReportTask has been called; null
		// slots are skipped.
		for(int i=0;i<reportTask.length;i++){
			if(reportTask[i]!=null)
				elem.appendChild(reportTask[i].getConfiguration(doc));
		}		
		return elem;
	}

	
	public SubReport getSubReport() {
		return subReport;
	}

	public void setSubReport(SubReport subReport) {
		this.subReport = subReport;
	}

	protected SubReportRuntime createEmprtySubReportRuntime(){
		// Falls back to a plain SubReportRuntime when no class is named or the named class yields
		// null, so the result is never null.
		SubReportRuntime result = runtimeClass==null?null:(SubReportRuntime)ClassResourceManager.createObject(runtimeClass);
		if(result==null){
			result = new SubReportRuntime();
		}		
		return result;
	}

	protected SubReportRuntime createSubReportRuntime(ReportRuntime reportRuntime){
		SubReportRuntime subReportRuntime = createEmprtySubReportRuntime();
		subReportRuntime.setId(getSubReport().getId());
		subReportRuntime.setSubReportName(getSubReport().getSubReportName());
		subReportRuntime.setExecutionInfo(reportRuntime.getExecutionInfo());

		if(isCreateDirectory()){
			//Create and set the base directory of the sub report under the report runtime directory
			File runtimeDir = new File(reportRuntime.getBaseFile(),subReport.getId());
			// mkdirs returns false when the directory already exists, so an existing directory
			// is accepted as well.
			if(!runtimeDir.mkdirs() && !runtimeDir.isDirectory()){
				log.error("Failed to create runtime directory "+runtimeDir.getParent());
				// On failure the runtime is returned without a base file, and generation still
				// proceeds with it.
				return subReportRuntime;
			}
			
			subReportRuntime.setBaseFile(runtimeDir);
		}
		else{
			subReportRuntime.setBaseFile(reportRuntime.getBaseFile());
		}
		
		return subReportRuntime;
	}
	
	protected boolean isCreateDirectory(){
		// Subclasses can return false to use the report runtime's own directory instead of a
		// per-sub-report one.
		return true;
	}
	
	public SubReportRuntime generateSubReport(ReportRuntime reportRuntime,JobStatus jobStatus){
		if(!ReportsManager.IS_ACTIVE)
			return null;
		
		Runtime.getRuntime().gc();
		
		// Reset on every run so a stop from an earlier run does not cancel this one.
		this.isCanceled = false;
		
		SubReportRuntime subReportRuntime = createSubReportRuntime(reportRuntime);
		runTasks(subReportRuntime,jobStatus);

		// A cancelled run returns null and skips the status update.
		if(isCanceled)
			return null;
		
		updateStatus(subReportRuntime);

		synchronized (this) {	
			// Cleared so a later stopGenerating does not stop a task that has already finished.
			currentTask = null;
		}
		
		return subReportRuntime;
	}

	protected void runTasks(SubReportRuntime subReportRuntime,JobStatus jobStatus){		
		for(int i=0;!isCanceled && i<reportTask.length;i++){
			runTasks(subReportRuntime,jobStatus,reportTask[i]);
		}
	}
	
	protected void runTasks(SubReportRuntime subReportRuntime,JobStatus jobStatus,ReportTask task){
		if(task!=null){
			task.setSubReportRuntime(subReportRuntime);
			task.setGenerator(this);
			synchronized (this) {	
				// Published under the lock before run, so stopGenerating can stop exactly the task
				// now running.
				currentTask = task;	
			}
			
			task.run(jobStatus);
		}
	}
	
	protected void updateStatus(SubReportRuntime subReportRuntime){
		// Starts from whatever status the tasks left on the runtime, UNKNOWN if none set it.
		int status = subReportRuntime.getStatus();
		int statusType = getSubReport().getStatusRuleType();

		
		DataReportRuntime[] dataReports = subReportRuntime.getDataReportRuntime();
		if(dataReports!=null){
			for(int i=0;!isCanceled && i<dataReports.length;i++){
				switch (statusType) {

					// Any FAILURE wins; SUCCESS only replaces UNKNOWN. E.g. statuses [SUCCESS,
					// FAILURE] and [FAILURE, SUCCESS] from UNKNOWN both end as FAILURE.
					case ReportsConstants.AT_LEAST_ONE_RULE:{
						if(dataReports[i].getStatus()==ReportsConstants.FAILURE_STATUS)
							status = ReportsConstants.FAILURE_STATUS;
						else if(dataReports[i].getStatus()==ReportsConstants.SUCCESS_STATUS &&
							status==ReportsConstants.UNKNOWN_STATUS)	
								status = ReportsConstants.SUCCESS_STATUS;
					}
					break;
					
					// Any SUCCESS wins; FAILURE only replaces UNKNOWN. E.g. [FAILURE, SUCCESS]
					// goes FAILURE then SUCCESS, and [SUCCESS, FAILURE] stays SUCCESS.
					case ReportsConstants.ALL_RULE:{
						if(dataReports[i].getStatus()==ReportsConstants.FAILURE_STATUS &&
					status==ReportsConstants.UNKNOWN_STATUS)
								status = ReportsConstants.FAILURE_STATUS;
						else if(dataReports[i].getStatus()==ReportsConstants.SUCCESS_STATUS)	
							status = ReportsConstants.SUCCESS_STATUS;
						
					}
					break;
				}
			}
		}

		// With no data-report runtimes, or a rule value outside these two, the starting status is
		// kept.
		subReportRuntime.setStatus(status);
	}
	
	public void stopGenerating(){
		// Set outside the lock; the loops in runTasks and updateStatus check it before each step.
		this.isCanceled = true;
		
		synchronized (this) {	
			if(currentTask!=null){
				currentTask.stop();
			}
		}
	}

	public String getRuntimeClass() {
		return runtimeClass;
	}

	public void setRuntimeClass(String runtimeClass) {
		this.runtimeClass = runtimeClass;
	}

	public ReportTask[] getReportTask() {
		return reportTask;
	}

	public void setReportTask(ReportTask[] reportTask) {
		this.reportTask = reportTask;
	}
}
