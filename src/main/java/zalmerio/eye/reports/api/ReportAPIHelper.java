package zalmerio.eye.reports.api;

import java.io.File;
import java.util.List;
import java.util.Properties;

import javax.naming.OperationNotSupportedException;

import org.apache.log4j.Logger;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.TasksExecutionManager;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.meta.MetaDataHelper;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportGenerator;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportVerifier;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.agg.admin.AggReportCompare;
import zalmerio.eye.reports.agg.result.AggReportCompareRuntime;
import zalmerio.eye.reports.environmentAnalysis.EnvironmentAnalysisReport;
import zalmerio.eye.security.ZalmerioSecurityHelper;
import zalmerio.eye.site.UserContext;

/**
 * a helper class to control report execution through the API
 */
public class ReportAPIHelper {
	
	protected static final Logger log = Logger.getLogger(ReportAPIHelper.class);

	/**
	 * saves the given report and attaches it to the given applications
	 * @param report the report to save
	 * @param prop the properties
	 * @param userContext the user context
	 */
	public static void saveReportAPI(Report report, Properties prop, UserContext userContext){
		// When reports are inactive (stand alone mode) saving is skipped without error.
		if (!ReportsManager.IS_ACTIVE){
			return; //stand alone
		}
		ReportsManager.getInstance().addNewReport(report.getTemplateId(), report, userContext);
		if (report instanceof EnvironmentAnalysisReport){
			File environmentAnalysisPropertiesFile = ((EnvironmentAnalysisReport)report).getEnvironmentAnalysisPropertiesFile();
			if (environmentAnalysisPropertiesFile.exists()){
				environmentAnalysisPropertiesFile.delete();
			}
		}
		
		String appIdsStr = prop.getProperty("appIds");
		if (appIdsStr != null && appIdsStr.length() > 0){
			// appIds is a semicolon-separated list, e.g. "a;b" attaches the report to applications
			// a and b.
			String[] appIds = appIdsStr.split(";");
			if (appIds != null){
				MetaDataHelper.addMetaData(appIds,"Report", report.getId(), userContext);
			}
		}
		
		String name = report.getReportName();
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext,
				"CHANGE", "edit/save report", "REPORTS",
				"save report " + name);
	}
	
	
	
	
	/**
	 * contrust a report based on the given proporties and generate it
	 * @param prop the properties
	 * @param userContext the user context
	 * @return the generated report
	 * @throws Exception on any error
	 */
	public static Report generateReportAPI(Properties prop, UserContext userContext) throws Exception{
		if (!ReportsManager.IS_ACTIVE){
			throw new OperationNotSupportedException("ZalmeRio reports are not active");
		}
		Report report = null;
		String apiPolicy = ZalmerioSecurityHelper.checkForAPIPolicy(userContext == null ? null : userContext.getUser());
		
		ReportsManager repMgr = ReportsManager.getInstance();
		
		// Only the exact string "true" turns these flags on; any other value means false.
		boolean runInBackGround = prop.getProperty("runInBackGround","false").equals("true");
		// if session key is given, fetch an existing report
		String sessionKey = prop.getProperty("sessionKey");
		if (sessionKey != null && sessionKey.length() > 0){
			// Lookup order is session key, then report id, then report name, then type template;
			// each step runs only if the one before found nothing.
			report = ReportsSessionManager.getInstance().getReportFromSession(sessionKey);
			//note that if we found a session we need to remove it
			if (report != null){
				// A session report is used once: it is removed from the pool, and its end point is
				// set before generation.
				ReportsSessionManager.getInstance().removeReportFromSession(sessionKey);
				report.getGenerator().updateEndPoint();
			}
		}
		

		
		//otherwise (if we dont have a session) try to find a report by the report type, report id or report name
		String reportType = prop.getProperty("reportType");
		String reportId = prop.getProperty("reportId");
		if (report == null){
			if (reportId != null && reportId.length() > 0){
				report = repMgr.getReportById(reportId);
			}
		}
		
		
		String reportName = prop.getProperty("reportName");
		if (report == null){
			if (reportName != null && reportName.length() > 0){
				report = repMgr.getReportByName(reportName);
			}
		}
		// Under a predefined-only policy no template may be used, and the caller's properties are
		// never applied to the found report.
		boolean isPredefined = (apiPolicy.equals("predefined")
				|| apiPolicy.equals("userPaswordPredefined"));
		if (report == null &&  isPredefined){
			throw new Exception("API policy allow to use only predefined reports");
		}
			
		boolean doSave = false;
		if (report == null){
			if (reportType != null && reportType.length() > 0){
				report = repMgr.getReportTemplateById(reportType);
				if (report == null){
					report = repMgr.getReportTemplateByReportType(reportType);
				}
				doSave = true; //this is an example report so we need to save it
			}
		}
		
		if (report ==  null){
			throw new Exception("No report was selected");
		}
		
		// given report name overriding user's given report name
		if (prop.getProperty("name") == null){
			if (reportName != null && reportName.length() > 0){
				prop.setProperty("name",reportName);
			}
		}
		
		// Existing reports take the caller's properties here; templates get them in the doSave
		// block below instead.
		if (!doSave && !isPredefined){
			report.updateFromProperties(prop);
		}
		
		if (doSave){
			String appIds = prop.getProperty("appIds");
			if (appIds != null){
				// The value is copied to the lowercase key "appids" too; both keys stay set.
				prop.setProperty("appids",appIds);
			}
			//save a separate the properties which may cause this to compare to other report
			String properties = prop.getProperty("properties");
			// "properties" is held back while the report is saved and applied only afterwards, so
			// the stored report is saved without it.
			if (properties != null){
				prop.remove("properties");
			}
			report.updateFromProperties(prop);
			saveReportAPI(report, prop, userContext);
			if (properties != null){
				prop.setProperty("properties",properties);
				report.updateFromProperties(prop);
			}
		}
		final boolean doCompare = prop.getProperty("doCompare","false").equals("true");
		final boolean sendCompareOnly = prop.getProperty("sendCompareOnly","false").equals("true");
		
		final Report runReport = report;
		if (runInBackGround){
			// In background mode errors are swallowed and the report is returned before generation
			// ends.
			Thread thread = new Thread(){
				public void run(){
					try{
						doGenerateReportAPI(runReport, userContext, sessionKey, doCompare, sendCompareOnly);
					}
					catch(Exception e){
						
					}
					
				}
			};
			thread.start();
		}
		else{
			doGenerateReportAPI(report, userContext, sessionKey, doCompare, sendCompareOnly);
		}
		
		return report;
	}
	
	
	
	/**
	 * generate a report based on the given proporties
	 * @param report the report to generate
	 * @param userContext the user context
	 * @param sessionKey - key for existing session to run
	 * @param doCompare boolean, if we need to compare this report run with previous runs 
	 * @param sendCompareOnly boolean if we need to send only compare report results (not this report result)
	 * @throws Exception on any error
	 */
	public static void doGenerateReportAPI(Report report, UserContext userContext, String sessionKey, boolean doCompare, boolean sendCompareOnly) throws Exception{
		if (!ReportsManager.IS_ACTIVE){
			throw new OperationNotSupportedException("ZalmeRio reports are not active");
		}
		if (report == null){
			return;
		}
		String name = "";
		if (report != null){
			name = report.getReportName();
		}
		ReportGenerator reportGenerator = report.getGenerator();
		JobStatus jobStatus = reportGenerator.createJobStatus();
		
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext,
				"CHANGE", "API - execute report", "REPORTS",
				"API - execute report " + name);
		
		try{
			ReportRuntime reportRuntime = null;
			try{
				reportGenerator.addProcessInfo(userContext, jobStatus, "User report generation");
				reportRuntime = reportGenerator.generateReport(null,jobStatus);
			}
			finally{
				// Process info is removed even when generation throws.
				reportGenerator.removeProcessInfo();
			}
			//if in a compare mode lets get the last report
			ReportRuntime previousRuntime = null;
			try{
				// The last runtime is fetched after the new run is generated; a failure here only
				// logs and turns compare off.
				previousRuntime = doCompare ?  report.getLastReportRuntime(): null;
			}
			catch(Exception e){
				log.error("Failed to get last previous runtime for report " + report.getReportName(), e);
			}
			
			
			if (reportRuntime != null){
				reportRuntime.saveData();
				ReportVerifier rv = report.getReportVerifier(reportRuntime);
				if (rv != null){
					// A verifier, when present, replaces all task execution for this run.
					rv.execute(null, true);
				}
				else{
					if (report.getTasks().size() > 0){
						List tasks = report.getTasks();
						// With sendCompareOnly, the report's own tasks are skipped only if a
						// previous runtime exists to compare with.
						if (!sendCompareOnly || previousRuntime == null){
							for(int i = 0; i<tasks.size(); i++){
								XpoTask task = (XpoTask)tasks.get(i);
								// Each task is cloned so the report's stored task is not changed
								// by setTaskData.
								task = (XpoTask)task.clone();
								TaskData data = ReportsManager.getInstance().createTaskData(report, reportRuntime);
								if (data != null){
									task.setTaskData(data);
								}
								TasksExecutionManager.getInstance().addTaskToExecution(task);
							}
						}
						
						try{
							//if we have  a previous runtime, we have to run auto compare after this run
							if (previousRuntime != null){
								AggReportCompare compareReport =  (AggReportCompare) ReportsManager.getInstance().getReportById("AggregationCompare");
								if(compareReport != null){
									compareReport.setReportName(report.getReportName() + " Compare");
									// Compare runtime id has the form
									// "<reportId>-<newRuntimeId>|<reportId>-<previousRuntimeId>",
									// e.g. "r1-5|r1-4".
									String runtimeId = report.getId() + "-" + reportRuntime.getId() + "|" + report.getId() + "-" + previousRuntime.getId();
									AggReportCompareRuntime compareRuntime = (AggReportCompareRuntime) compareReport.getReportRuntimeById(runtimeId);
									
									if (compareRuntime != null){
										ReportRuntime runtime = compareRuntime.getAggRuntime();
										if (runtime != null){
											runtime.setId(runtimeId);
											for(int i = 0; i<tasks.size(); i++){
												XpoTask task = (XpoTask)tasks.get(i);
												task = (XpoTask)task.clone();
												TaskData data = ReportsManager.getInstance().createTaskData(compareReport, runtime);
												if (data != null){
													task.setTaskData(data);
												}
												TasksExecutionManager.getInstance().addTaskToExecution(task);
											}
										}
									}
								}
							}
						}catch(Exception e){
							log.error("Failed to execute compare tasks for test report " + report.getReportName(), e);
						}
					}
				}
			}	
			else{
				//emptry report - we need to clean it up
				ReportsManager reportMgr = ReportsManager.getInstance();
				// A null runtime means an empty run; its runtime entry is removed using the
				// generator id.
				reportMgr.removeReportRuntime(report.getId(), reportGenerator.getId());
			}
		}catch(Throwable e){
			log.error("Faild to execute rport from API for report " + name + " ,sessionkey=" + sessionKey, e);
			throw new Exception("Faild to execute rport from API for report " + name + " ,sessionkey=" + sessionKey + " from reason: "  + e.getMessage());
		}
	}
	
	/**
	 * contrust a report based on the given proporties and store it in the session pool
	 * @param prop the properties
	 * @param userContext the user context
	 * @return the prepared report
	 * @throws Exception on any error
	 */
	public static Report prepareReportAPI(Properties prop, UserContext userContext) throws Exception{
		if (!ReportsManager.IS_ACTIVE){
			throw new OperationNotSupportedException("ZalmeRio reports are not active");
		}
		String apiPolicy = ZalmerioSecurityHelper.checkForAPIPolicy(userContext == null ? null : userContext.getUser());
		Report report = null;
		ReportsManager repMgr = ReportsManager.getInstance();

		
		//try to find a report by the report type, report id or report name
		String reportType = prop.getProperty("reportType");
		String reportId = prop.getProperty("reportId");
		
		// Unlike generateReportAPI, a found name overrides a found id here, since both lookups
		// always run.
		if (reportId != null && reportId.length() > 0){
			report = repMgr.getReportById(reportId);
		}
		String reportName = prop.getProperty("reportName");
		if (reportName != null && reportName.length() > 0){
			report = repMgr.getReportByName(reportName);
		}
		
		boolean isPredefined = (apiPolicy.equals("predefined")
				|| apiPolicy.equals("userPaswordPredefined"));
		if (report == null &&  isPredefined){
			throw new Exception("API policy allow to use only predefined reports");
		}

		boolean doSave = false;
		if (report == null){
			if (reportType != null && reportType.length() > 0){
				report = repMgr.getReportTemplateById(reportType);
				if (report == null){
					report = repMgr.getReportTemplateByReportType(reportType);
				}
				doSave = true; //this is an example report so we need to save it
			}
		}
		
		if (report ==  null){
			throw new Exception("No report was selected");
		}
		
		String sessionKey = prop.getProperty("sessionKey");
		
		if (sessionKey == null || sessionKey.length() == 0){
			// With no session key given, the id is used, else the name; this can be null for a
			// template found only by type.
			sessionKey =  (reportId != null && reportId.length() > 0)? reportId : reportName;
		}
		
		String name = "";
		if (report != null){
			name = report.getReportName();
		}
		
		// given report name overriding user's given report name
		if (prop.getProperty("name") == null){
			if (reportName != null && reportName.length() > 0){
				prop.setProperty("name",reportName);
			}
		}
		if (!doSave && !isPredefined){
			report.updateFromProperties(prop);
		}
		
		//save the start time
		report.getGenerator().updateStartPoint();
		
		//store in session
		ReportsSessionManager.getInstance().addSessionReport(report, sessionKey, -1L);
		
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext,
				"CHANGE", "edit/save report", "REPORTS",
				"API - prepare report " + name);
		
		if (doSave){
			String appIds = prop.getProperty("appIds");
			if (appIds != null){
				prop.setProperty("appids",appIds);
			}
			//save a separate the properties which may cause this to compare to other report
			String properties = prop.getProperty("properties");
			if (properties != null){
				prop.remove("properties");
			}
			report.updateFromProperties(prop);
			saveReportAPI(report, prop, userContext);
			if (properties != null){
				prop.setProperty("properties",properties);
				report.updateFromProperties(prop);
			}
		}
		return report;
	}

}
