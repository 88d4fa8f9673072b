/*
 * Moves stored report runtime data into per-log computation storage for three report types: 1
 * health summary, 2 statistics, 3 anomaly. Under each type's data directory, a runtime directory
 * is named by its runtime id and holds one subdirectory per log id. For each log, a new execution
 * result stamped with the runtime's times is appended to that log's execution info and saved. The
 * log subdirectory is then copied to the log's base directory under the runtime id. main drives it
 * from -t and -d arguments.
 */
package zalmerio.ext.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.execution.ComputationExecutionResult;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.reports.ExecutionResultFilter;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportRuntimeQuery;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.anomaly.admin.AnomalyReport;
import zalmerio.eye.reports.health.admin.HealthReport;
import zalmerio.eye.util.FileUtil;

/**
 * <p>Title: HealthReportRuntimesConverter</p>
 * <p>Description: Convert Health Reports Runtimes data to the new format </p>
 * Report types: 1 = health summary, 2 = statistics, 3 = anomaly.
 */
public class HealthReportRuntimesConverter {

	/**
	 * Shared singleton that gives, per type and log id, the base directory and the stored
	 * execution info used by the conversion methods.
	 */
	protected ComputationExecutionManager mgr=ComputationExecutionManager.getInstance();
	
	/**
	 * Runs types 1, 2 and 3 in that order; a non-empty directory name is looked up under each
	 * type's own data directory.
	 */
	public void convertReports(String directory){
		convertReports(1, directory);
		convertReports(2, directory);
		convertReports(3, directory);
		
	}
	
	/**
	 * A non-empty directory converts only that runtime; otherwise every subdirectory is converted.
	 * A type outside 1 to 3 gets a null directory and nothing happens.
	 */
	public void convertReports(int type,String directory){
		
		File reportDataDirectory=getReportDataDirectory(type);
		if (reportDataDirectory!=null&&reportDataDirectory.exists()){
			if (directory!=null&&directory.length()>0){
				File runtimeDir=new File(reportDataDirectory, directory);
				convertReport(type, runtimeDir);
			}
			else{
				File[] runtimes=reportDataDirectory.listFiles( new FileFilter(){

					public boolean accept(File pathname) {
						if(pathname.isDirectory())return true;
						return false;
					}
					
				});
				// listFiles gives null on an I/O error, which the loop guard turns into no work.
				for(int i=0;runtimes!=null&&i<runtimes.length;i++){
					convertReport(type,runtimes[i]);
				}
			}
		}
	}
	
	/**
	 * Types 1 and 2 share the health path; any other value is ignored.
	 */
	protected void convertReport(int type,File runtimeDir){
		if (type==1||
			type==2){
			convertHealthReport(type,runtimeDir);
		}
		else if(type==3){
			convertAnomalyReport(type,runtimeDir);
		}
	}
	
	protected void convertHealthReport(int type,File runtimeDir){
		if (runtimeDir==null||!runtimeDir.exists()) return;
		File[] logsDirs=runtimeDir.listFiles(new FileFilter(){
			public boolean accept(File pathname) {
				if(pathname.isDirectory())return true;
				return false;
			}
		});
		// A runtime with no log subdirectories is skipped before any report lookup.
		if(logsDirs==null||logsDirs.length==0)return;	
		String runtimeId=runtimeDir.getName();
		Report report=null;
		ReportRuntime runtime=null;
		if (type==1){
			report=(HealthReport)ReportsManager.getInstance().getReportByName("HealthSummary");	
		}
		else{
			report=(HealthReport)ReportsManager.getInstance().getReportByName("Statistics");
			
		}
		// The runtime's start, end and running times are read once and stamped on every log's new
		// result.
		runtime=report.getReportRuntimeById(runtimeId,new ReportRuntimeQuery());
		long startTime=runtime.getStartTime();
		long endTime=runtime.getEndTime();
		long runningTime=runtime.getRunningTime();
		ExecutionInfo info=runtime.getExecutionInfo();
		for(int i=0;i<logsDirs.length;i++){
			String logId=logsDirs[i].getName();
			ExecutionResultFilter filter=new ExecutionResultFilter();
			filter.setId(logId);
			ExecutionResult[] results=info.getExecutionResults(filter);
			// A log is skipped unless the runtime's execution info lists exactly one result with
			// its id; that result supplies the name.
			if (results==null||results.length!=1) 
				continue;
			String name=results[0].getName();
			createAndSaveExecutionResult(type,runtimeId,logId,name,
						startTime,endTime,runningTime);
			// The result is saved before the copy, so a failed copy below still leaves it
			// recorded.
			File logComputationBaseFile=mgr.getBaseDir(type, logId);
			File executionDir=new File(logComputationBaseFile,runtimeId);
			if (!executionDir.exists())
				executionDir.mkdirs();
			try {
				FileUtil.copyDir(logsDirs[i], executionDir);
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlike the health path, the log name comes from the site's module member for that id rather
	 * than from the runtime's execution info.
	 */
	protected void convertAnomalyReport(int type,File runtimeDir){
		if (runtimeDir==null||!runtimeDir.exists()) return;
		File[] logsDirs=runtimeDir.listFiles(new FileFilter(){
			public boolean accept(File pathname) {
				if(pathname.isDirectory())return true;
				return false;
			}
		});
		if(logsDirs==null||logsDirs.length==0)return;	
		String runtimeId=runtimeDir.getName();
		Report report=(AnomalyReport)ReportsManager.getInstance().getReportByName("Anomaly");
		ReportRuntime runtime=report.getReportRuntimeById(runtimeId,new ReportRuntimeQuery());
		long startTime=runtime.getStartTime();
		long endTime=runtime.getEndTime();
		long runningTime=runtime.getRunningTime();
		
		for(int i=0;i<logsDirs.length;i++){
			String logId=logsDirs[i].getName();
			ExecutionResultFilter filter=new ExecutionResultFilter();
			filter.setId(logId);
			ModuleMember mm=null;
			try {
				mm=SiteManagment.getInstance().getModuleMember(logId);
			} 
			catch (IOException e1) {
				// An IOException leaves mm null, so that log is skipped.
				e1.printStackTrace();
			}
			if (mm==null) 
				continue;
			String name=mm.getName();
			createAndSaveExecutionResult(3,runtimeId,logId,name,
						startTime,endTime,runningTime);
			File logComputationBaseFile=mgr.getBaseDir(3, logId);
			File executionDir=new File(logComputationBaseFile,runtimeId);
			if (!executionDir.exists())
				executionDir.mkdirs();
			try {
				FileUtil.copyDir(logsDirs[i], executionDir);
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Loads the log's existing execution info or starts a new one that is not saved internally,
	 * appends one result of type "Log" and saves it to the log's base directory, creating it if
	 * absent. For type 2, runtime "r1" and log "L5", a ComputationExecutionResult with the
	 * statistics and anomaly flags set is added to the info for (2, "L5").
	 */
	protected void createAndSaveExecutionResult(int type,String executionId,String logId,String name,long startTime,long endTime,
			long runningTime){
		ExecutionInfo info=mgr.getExecutionInfo(type, logId);
		if (info==null){
			info=new ExecutionInfo();
			info.setSaveInternally(false);
		}
		File baseFile=mgr.getBaseDir(type, logId);
		ExecutionResult execResult;
		// Only type 1 gets a plain ExecutionResult; types 2 and 3 get the computation result.
		if (type==1){
			execResult=new ExecutionResult();		
		}
		else{
			execResult=new ComputationExecutionResult();
		}
		execResult.setExecutionId(executionId);
		execResult.setId(logId);
		execResult.setName(name);
		execResult.setType("Log");
		execResult.setStartTime(startTime);
		execResult.setEndTime(endTime);
		execResult.setExecutionTime(runningTime);
		if (execResult instanceof ComputationExecutionResult){
			((ComputationExecutionResult)execResult).setStatisticsRan(true);
			((ComputationExecutionResult)execResult).setAnomalyRan(true);
		}
		info.addToExecutionList(execResult);
		if (!baseFile.exists())
			baseFile.mkdirs();
		info.saveData(baseFile);
	}
	
	protected File getReportDataDirectory(int type){
		String dir=null;
		if (type==1)
			dir="HealthSummary";
		else if (type==2)
			dir="Statistics";
		else if(type==3)
			dir="Anomaly";
		// Callers treat null as nothing to convert.
		if (dir==null)return null;
		// For type 2 this resolves to ZALMERIO_ROOT_PATH + "reports/system/Statistics/data"; the
		// root path is concatenated directly, so it must end with a separator.
		return new File(Configuration.ZALMERIO_ROOT_PATH+"reports/system/"+dir+"/data");
	}
	
	/**
	 * Takes arguments such as "-t2" and "-dR1": the two-character prefix is cut off, and a later
	 * argument with the same prefix replaces an earlier one. A -t value that is not a number
	 * throws NumberFormatException.
	 */
	public static void main(String[] args) {
		System.out.println("start");
		if (args!=null){
			String type=null;
			String dir=null;
			for(int i=0;i<args.length;i++){
				if (args[i].startsWith("-t")){
					type=args[i].substring(2);
				}
				else if (args[i].startsWith("-d")){
					dir=args[i].substring(2);
				}
			}
			HealthReportRuntimesConverter conv=new HealthReportRuntimesConverter();
			// Without -t all three types are converted.
			if (type==null)
				conv.convertReports(dir);
			else
				conv.convertReports(Integer.parseInt(type),dir);
		}
		System.out.println("end");
		// Ends the JVM once conversion returns, whatever other threads are still running.
		System.exit(0);
	}
}
