/*
 * Maintenance task that prunes stored report results. execute goes through clearReports, which
 * builds one list of basic and system reports and applies two rules to each report. The first is
 * an age cutoff, taken from the report's own deletion interval or else from the manager's default,
 * and it removes old runtime entries and old exported PDF files. The second is a count limit that
 * keeps only reportsToKeep runtime entries. A failed removal is logged and the loop moves on to
 * the next item.
 */
package zalmerio.eye.automation.tasks.system;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class XpoReportsMaintenanceTask extends XpoTask {

	
	
	static Logger log = Logger.getLogger(XpoReportsMaintenanceTask.class);
	static Logger evtlog = Logger.getLogger("events");
	public static final String TYPE_REPORTS_MAINTENANCE = "zalmerioReportsMaintenance";


	/**
	 * The type constant is fixed at construction.
	 */
	public XpoReportsMaintenanceTask() {
		setType(TYPE_REPORTS_MAINTENANCE);
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", this.getClass().getName());
		return elem;
	}

	
	@Override
	public void execute() {
		clearReports();
		
	}
	
	protected void clearReports() {
		ReportsManager mgr = ReportsManager.getInstance();
		// The manager-wide default cutoff is read once before the loop and shared by every report
		// that has no interval of its own. A value of -1 or below means there is no default.
		long defaultReportsDeletionTimestamp = mgr.getReportDeletionTimestamp();
		List list = mgr.getAllBasicReports();
		List systemReports = mgr.getAllSystemReports(null,false);
		// addAll changes the list returned by getAllBasicReports, so basic and system reports go
		// through the same loop.
		list.addAll(systemReports);
		for (int i=0; i < list.size(); i++) {
			Report report = (Report) list.get(i);
			String reportsDeletionInterval = report.getResultsDeletionInterval();
			int reportsDeletionIntervalUnit = report.getResultsDeletionIntervalUnit();
			long timeToKeep = -1;
			if (reportsDeletionInterval != null && reportsDeletionInterval.length() > 0) {
				// A non-empty interval string plus its unit is turned into a cutoff timestamp.
				// Without one, timeToKeep stays -1 and the default cutoff is used.
				timeToKeep = ReportsManager.getReportDeletionTimestamp(reportsDeletionInterval,reportsDeletionIntervalUnit);
			}
			// A per-report cutoff takes precedence. The default applies only when the per-report
			// value is not positive and the default is above -1.
			if (timeToKeep > 0) {
				//report with selected time to keep
				clearRuntimeReports(mgr,report,timeToKeep);
			}
			else if (defaultReportsDeletionTimestamp > -1) {
				//report with default time to keep
				clearRuntimeReports(mgr,report,defaultReportsDeletionTimestamp);
			}
			
			//clear by number of reports fields
			int reportsToKeep = report.getReportsToKeep();
			// Count-based pruning runs after the age-based pass and independently of it, and a
			// non-positive limit disables it.
			if (reportsToKeep > 0) {
				clearRuntimeReportsByNumber(mgr,report,reportsToKeep);
			}
		}
	}
	
	/**
	 * Removes runtime entries whose running time is earlier than timeToCheck, then deletes
	 * exported PDFs under reportsExportPath plus the report name with its special characters
	 * replaced. The same cutoff is compared with File.lastModified, which is in epoch
	 * milliseconds.
	 */
	protected void clearRuntimeReports(ReportsManager mgr, Report rep, long timeToCheck) {
		ReportRuntime[] reports = rep.getRuntimeReports();
		if (reports != null) {
			for (int i=0; i < reports.length; i++) {
				// Each removal gets its own try block, so one failed entry does not stop the rest.
				if (reports[i].getRunningTime() < timeToCheck) {
					try {
						mgr.removeReportRuntime(rep.getId(),reports[i].getId());
						evtlog.info("Clear runtime report " + reports[i].getId() + " for report " + rep.getReportName());
					}
					catch(Exception e) {
						log.error("Failed to remove runtime report " + reports[i].getId() + " for report " + rep.getReportName(),e);
					}
				}
			}
		}
		// clear export PDF
		String reportNameForExportToPDFPath = ZalmerioUtil.replaceSpecialCharectersFromId(rep.getReportName());
		String exportToPDFPath = ReportsManager.reportsExportPath + "/" + reportNameForExportToPDFPath;
		File exportFolder = new File(exportToPDFPath);
		if (exportFolder.exists()) {
			File[] pdfs = exportFolder.listFiles(new FileFilter() { //filter files by timestamp
				@Override
				public boolean accept(File pathname) {
					return pathname.lastModified() < timeToCheck;
				}
			});
			// listFiles returns null when the folder cannot be read, and then no files are
			// deleted.
			if (pdfs != null) {
				for (int i=0; i < pdfs.length; i++) {
					try {
						boolean deleted = FileUtil.deleteFile(pdfs[i]);
						// A false result from deleteFile is logged as an error, just like an
						// exception.
						if (deleted) {
							evtlog.info("Delete report PDF " + pdfs[i].getAbsolutePath() + " for report " + rep.getReportName());
						}
						else {
							log.error("Failed to delte report PDF " + pdfs[i].getAbsolutePath() + " for report " + rep.getReportName());
						}
					}
					catch(Exception e) {
						log.error("Failed to delte report PDF " + pdfs[i].getAbsolutePath() + " for report " + rep.getReportName(),e);
					}
				}
			}
		}
		
	}
	
	/**
	 * Sorts the runtime entries with Report.runtimeDateComp and removes every entry from index
	 * reportsToKeep onward. For example, 7 entries with reportsToKeep 5 lose indices 5 and 6. The
	 * first reportsToKeep entries in comparator order survive. Nothing happens when the count is
	 * at or below the limit.
	 */
	protected void clearRuntimeReportsByNumber(ReportsManager mgr, Report rep, int reportsToKeep) {
		ReportRuntime[] reports = rep.getRuntimeReports();
		if (reports != null && reports.length > reportsToKeep) {
			Arrays.sort(reports,Report.runtimeDateComp);
			for (int i=reportsToKeep; i < reports.length; i++) {
				try {
					mgr.removeReportRuntime(rep.getId(),reports[i].getId());
					evtlog.info("Clear report by number" + reports[i].getId() + " for report " + rep.getReportName());
				}
				catch(Exception e) {
					log.error("Failed to remove runtime report " + reports[i].getId() + " for report " + rep.getReportName(),e);
				}
			}
		}
	}

}
