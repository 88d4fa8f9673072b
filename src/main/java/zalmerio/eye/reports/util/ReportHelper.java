/*
 * Static helpers for report runs: loading a log browsing manager from a per-log XML file and
 * repointing its data source root, building a runtime query with an optional date filter and a
 * chart step size, and rendering a report to PDF and copying it into an export folder. The step
 * size comes from splitting a time range into twelve slots and rounding up to the next entry of an
 * ascending duration table. An older band-based step picker and a matching step-name lookup sit
 * alongside it.
 */
package zalmerio.eye.reports.util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.reports.DataReport;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportRuntimeQuery;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.pdf.HTMLRequest;
import zalmerio.eye.util.pdf.HTMLRequestQuery;
import zalmerio.eye.util.pdf.PDFRequest;
import zalmerio.eye.util.pdf.PDFRequestQuery;
import zalmerio.eye.util.pdf.PDFResponse;
import zalmerio.eye.util.pdf.PDFUtil;

public class ReportHelper {
	
	
	/**
	 * Millisecond units; MONTH is a flat 30 days and YEAR a flat 365 days, so neither follows
	 * calendar lengths.
	 */
	protected static final long MIN = 60 * 1000;
	protected static final long HOUR = 60 * 60 * 1000;
	protected static final long DAY = 24 * HOUR;
	protected static final long WEEK = 7 * DAY;
	protected static final long MONTH = 30 * DAY;
	protected static final long YEAR = 365 * DAY;
	
	/**
	 * Number of chart intervals getSteps divides a time range into.
	 */
	protected final static int NUMBER_OF_SLOTS = 12;
	
	/**
	 * Candidate step sizes in ascending order; getSteps relies on that order to return the
	 * smallest one that fits.
	 */
	static long[] slotsArray = new long[] { 
		5 * MIN, 10 * MIN, 15 * MIN, 
		20 * MIN, 30 * MIN, 
		60 * MIN, 2 * HOUR, 3 * HOUR, 4 * HOUR, 
		6 * HOUR, 8 * HOUR, 12 * HOUR,
		1 * DAY, 2 * DAY, 3 * DAY, 
		5 * DAY, 1 * WEEK, 2 * WEEK,
		1 * MONTH, 2 * MONTH, 3 * MONTH,
		6 * MONTH, 1 * YEAR
	};
	
	/**
	 * Loads the manager from baseDir/<logId>.xml and makes the report's filter id the active one
	 * on it.
	 */
	public static LogBrowsingManager createLbm (DataReport dataReport, File baseDir) throws Exception {
		
		SiteManagment mgr = SiteManagment.getInstance();
		
		// create log browser
		LogBrowsingManager lbm = mgr.getLogBrowserFromFile(new File (baseDir, dataReport.getLogId() + ".xml"));
		
		lbm.getFilterManager().setActiveFilterId(dataReport.getFilterId());
		
		return lbm;
	}
	
	/**
	 * Repoints file-based sources to rootDir: a multi-file source directly, or the source wrapped
	 * by an XML element source; any other source type is left as it is.
	 */
	public static void updateLogBrowsingManagerRoot(LogBrowsingManager lbm, File rootDir) throws Exception {
		
		LinearDataSource lds = lbm.getDefaultLinearDataBuilder().getLinearDataSource();
		
		LogDataSource ds = null;
		if (lds instanceof MultiFilesDataSource) {
			ds = (LogDataSource) lds;	
		} else if (lds instanceof XMLElementDataSource) {
			ds = ((XMLElementDataSource) lds).getDataSource();
		}
		
		if (ds != null) {
			ds.setRootDirectory(rootDir);
		}
	}
	
	/**
	 * Adds a date filter only when either bound is positive; with both at zero or below, the
	 * query's filter collection is null.
	 */
	public static ReportRuntimeQuery createReportRuntimeQuery(long startTime, long endTime, boolean updateSteps) {
		FilterCollection col = null;
		if (startTime > 0 || endTime > 0) {
			col = new FilterCollection();
			col.setId("timeFilterFc");
			col.setName("Date Filter");
			DateFilter dateFilter = new DateFilter();
			// The lower bound is set whenever the filter is built, so a range given only by
			// endTime with startTime 0 starts at epoch zero.
			dateFilter.setMinDate(new Date(startTime));
			if (endTime > 0) {
				dateFilter.setMaxDate(new Date(endTime));
			}
			
			col.addFilter(dateFilter);
		}
		
		ReportRuntimeQuery query = new ReportRuntimeQuery();
		query.setFc(col);
		
		if (updateSteps) {
			long steps = getSteps(startTime, endTime );
			query.setSteps(steps);
		}
		
		return query;
	}
	
	public static long getSteps(long startTime, long endTime) {
		return getSteps(startTime, endTime, -1, -1);
	}
	
	/**
	 * Divides the range into twelve slots and rounds the slot length up to the next table entry.
	 * Example: a 30-day range gives 2.5 days per slot, so the result is the 3-day step; any slot
	 * longer than a year gets the one-year step. Both times at -1 mean no range and return -1.
	 */
	public static long getSteps(long startTime, long endTime, long minStep, long maxStep) {
		if (startTime == -1 && endTime == -1) {
			return -1;
		}
		// get diff
		long calStep = 0 ; 
		long diff = endTime - startTime;
		
		// number of slots
		calStep = diff / NUMBER_OF_SLOTS;
		// smallest slot that fits the step
		for (int i = 0; i < slotsArray.length; i ++) {
			if (calStep <=  slotsArray[i]) { 
				return slotsArray[i];
			} 
		}
		
		return slotsArray[slotsArray.length - 1];
		
	} 
	
	/**
	 * Picks a step from fixed range bands, then clamps it to minStep and maxStep, each ignored
	 * when -1. Example: a 10-day range falls in the up-to-70-days band and gets DAY; with minStep
	 * set to WEEK it becomes WEEK.
	 */
	public static long getSteps0(long startTime, long endTime, long minStep, long maxStep) {
		if (startTime == -1 && endTime == -1) {
			return -1;
		}
		// get diff
		long calStep = 0 ; 
		long diff = endTime - startTime;
		
		// get default step
		if (diff <= HOUR) {
			calStep = 5 * MIN; 
		} else if (diff <= 24 * HOUR) {
			calStep = HOUR;
		} else if (diff <= 70 * DAY) {
			calStep = DAY;
		} else if (diff <= 365 * DAY) {
			calStep = WEEK;
		} else if ( diff <= 5 * YEAR) {
			calStep = MONTH;
		} else {
			calStep = YEAR;
		}
		
		// has min step
		if (minStep != -1) {
			calStep = Math.max(minStep, calStep);
		}
		
		// has max step
		if (maxStep != -1) {
			calStep = Math.min(maxStep, calStep);
		}
		
		return calStep;
		
	} 
	
	/**
	 * Names only the exact step values of getSteps0's bands; any other step, such as the 10-minute
	 * slot from getSteps, gives null.
	 */
	public static String getStepsName (long calStep) {
		if ( calStep == MIN * 5 ) {
			return "minutes";
		} else if (calStep == HOUR) {
			return "hours";
		} else if (calStep == DAY) {
			return "days";
		} else if (calStep == WEEK) {
			return "weeks";
		} else if (calStep == MONTH) {
			return "months";
		} else if (calStep == YEAR) {
			return "years";
		}
		return null;
	}
	
	/**
	 * Prints the step getSteps picks for a one-month range parsed in the local time zone.
	 */
	public static void main (String[] args) throws Exception {
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		Date start = sdf.parse("15/06/2009 00:00:00");
		Date end = sdf.parse("15/07/2009 00:00:00");
		
		long step = getSteps(start.getTime(), end.getTime());
		
		System.out.println ("step = " + step + ", " + DateUtil.formatTime(step));
	}
	
	/**
	 * Asks PDFUtil for an HTML page of this report run in mode 1, passes its URL and any
	 * outputFilePrefix to a PDF request, and returns the generated file's absolute path, or null
	 * when no HTML request, no response or a nonzero status results.
	 */
	public static String createReportPDFAttachment (Report report, ReportRuntime runtime) { 
		
		String path = null;
		
		HTMLRequestQuery htmlQuery = new HTMLRequestQuery();
		htmlQuery.addParameter("mode", String.valueOf(1) );
		htmlQuery.addParameter("pdfType", "report" );
		htmlQuery.addParameter("reportId", report.getId() );
		htmlQuery.addParameter("reportRuntimeId", runtime.getId() );
		
		HTMLRequest htmlRequest = PDFUtil.createHTMLRequest(null, htmlQuery);
		
		if (htmlRequest != null) {
			String url = htmlRequest.getUrl();
			
			PDFRequestQuery pdfQuery = new PDFRequestQuery();
			pdfQuery.addParameter("url", url);
			
			String outputFilePrefix = htmlRequest.getParameter("outputFilePrefix");
			
			if (outputFilePrefix != null && outputFilePrefix.length() > 0) { 
				pdfQuery.addParameter("outputFilePrefix", outputFilePrefix);
			}
			
			PDFRequest pdfRequest = PDFUtil.createPDFRequest(pdfQuery);
			pdfRequest.setExportFormat("pdf");
			
			PDFResponse pdfResponse = PDFUtil.generatePDF(pdfRequest);
			
			// status 0 means the PDF was generated
			if (pdfResponse != null && pdfResponse.getStatus() == 0) {
				path = pdfResponse.getPath();
			}
			
		}
		
		String attachmentPath = null;
		
		if (path != null && path.length() > 0) {
			// The response path is taken as relative to the site root directory.
			attachmentPath = new File (Configuration.ZALMERIO_SITE_ROOT).getAbsolutePath() + "/" + path;	
		}
		
		return attachmentPath;
	}
	
	/**
	 * Copies the PDF into a folder named after the report, with special characters replaced, under
	 * the reports export path; returns false for an empty path or when the folder cannot be
	 * created.
	 */
	public static boolean copyReportPDF(String attachmentPath, String reportName) throws IOException {
		if (attachmentPath != null && attachmentPath.length() > 0) {
			
			String reportNameForExportToPDFPath = ZalmerioUtil.replaceSpecialCharectersFromId(reportName);

			String exportToPDFPath = ReportsManager.reportsExportPath + "/" + reportNameForExportToPDFPath;

			File sourceFile = new File(attachmentPath);

			File targetDir = new File(exportToPDFPath);

			if (!targetDir.exists() && !targetDir.mkdirs()) {
				return false;
			}

			if (targetDir.exists()) {

				File targetFile = new File(targetDir, sourceFile.getName());

				FileUtil.copy(sourceFile, targetFile, false);

				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
