/*
 * Builds one DataReportRuntime per data report of the generator's sub-report and hands the
 * resulting array to the sub-report runtime. run walks the reports, and createDataReport loads
 * each report's log browser, saves it under the runtime's logs folder, runs the optional verifier
 * and then counts records through updateDataRuntimeNumberOfRecords. The log browser being worked
 * on is held in the lbm field, which stop() reads under the object lock to cancel its running
 * operation. The isCanceled flag set by stop() is checked between steps, so a cancel drops the
 * report in progress and ends the loop.
 */
package zalmerio.eye.reports.tasks;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.reports.DataReport;
import zalmerio.eye.reports.DataReportRuntime;
import zalmerio.eye.reports.util.ReportHelper;
import zalmerio.eye.verifiers.LogVerifier;

public class CreateDataReportRuntimeTask extends ReportTask {

	Logger log = Logger.getLogger(CreateDataReportRuntimeTask.class);

	public static final String CREATE_DATA_REPORT_RUNTIME_TASK_TAG = "CreateDataReportRuntimeTask";

	protected DataReportRuntime dataReportRuntime[] = null;

	protected DataReport dataReport[] = null;

	protected LogBrowsingManager lbm = null;

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if (elem == null) {
			return null;
		}
		return elem;
	}

	@Override
	public void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}
	}

	@Override
	public void run(JobStatus jobStatus) {

		// The logs folder must exist before createDataReport saves each log browser file into it.
		File logsDir = new File(getSubReportRuntime().getBaseFile(), "logs/");
		logsDir.mkdirs();

		DataReport dataReport[] = getGenerator().getSubReport().getDataReport();
		if (dataReport != null) {
			ArrayList list = new ArrayList();
			// A cancel ends the loop, but the reports already built are still published below.
			for (int i = 0; !isCanceled && i < dataReport.length; i++) {
				DataReportRuntime runtime = createDataReport(dataReport[i]);
				if (runtime != null) {
					list.add(runtime);
				}
			}
			// Reports that returned null are left out, so the array can be shorter than the report
			// list; for example, 3 reports with one failure give 2 runtimes.
			dataReportRuntime = (DataReportRuntime[]) list
					.toArray(new DataReportRuntime[list.size()]);

		}

		// If the sub-report has no data reports, the field keeps its earlier value, null on a
		// first run.
		subReportRuntime.setDataReportRuntime(dataReportRuntime);

		synchronized (this) {
			// Cleared under the lock so a later stop() finds no log browser to cancel.
			lbm = null;
		}
	}

	/**
	 * Builds the runtime of a single data report: creates and saves its log,
	 * runs its verifier (if any) and counts its records.
	 * 
	 * @param dataReport
	 * @return the runtime, or null if it could not be created or the task was
	 *         canceled
	 */
	protected DataReportRuntime createDataReport(DataReport dataReport) {
		lbm = null;
		DataReportRuntime runtime = new DataReportRuntime();
		runtime.setSubReportRuntime(getSubReportRuntime());
		runtime.setDataReport(dataReport);

		String lbmId = dataReport.getLogId();
		String verId = dataReport.getVerifierId();
		LogVerifier ver = null;
		int status = -1;
		File logFile = null;
		File verFile = null;

		// A report without a log id yields no runtime at all.
		if (lbmId != null) {
			logFile = new File(getGenerator().getSubReport().getReport()
					.getBaseFile(), "conf/" + lbmId + ".xml");

			SiteManagment mgr = SiteManagment.getInstance();

			try {

				runtime.setRelativePath("logs/");
				// Assigned under the same lock stop() takes, so stop() sees either the old value
				// or the fully created log browser.
				synchronized (this) {
					lbm = ReportHelper.createLbm(dataReport, new File(
							getGenerator().getSubReport().getBaseFile(),
							"conf/"));
				}
				if (logFile != null) {
					try {
						// The file is written to <runtime base>/logs/<id>.xml, the name taken from
						// the conf file, e.g. id a gives logs/a.xml; a failed save drops this
						// report.
						SiteManagment.getAdminInstance().saveLogBrowser(lbm,
								getSubReportRuntime().getBaseFile()
										.getAbsolutePath()
										+ "/"
										+ runtime.getRelativePath()
										+ logFile.getName());
					} catch (Exception e) {
						log.error("Failed to save the log file", e);
						return null;
					}
				}
				ReportHelper.updateLogBrowsingManagerRoot(lbm,
						getSubReportRuntime().getBaseFile());

				if (isCanceled) {
					return null;
				}

				// The runtime receives the log browser before the null check, so a null value is
				// stored but the method then returns null.
				runtime.setLbm(lbm);

				if (lbm == null) {
					return null;
				}

				// The verifier is optional; with no id, status stays -1.
				if (verId != null && verId.length() > 0) {
					verFile = new File(getGenerator().getSubReport()
							.getReport().getBaseFile(), "conf/" + verId
							+ ".xml");
					ver = (LogVerifier) mgr.getVerifierManager().getVerifierFromFile(verFile);
				}
				if (ver != null) {
					ver.setLogBrowsingManager(lbm);
					// The verifier runs against the freshly created log browser, and only its
					// status code is kept.
					status = ver.execute(null).getStatus();
				}
				if (isCanceled) {
					return null;
				}
				// map the verifier status to the data report runtime status
				switch (status) {
				case 0:
					runtime.setStatus(1);
					break;
				case 1:
					runtime.setStatus(2);
					break;
				}

				updateDataRuntimeNumberOfRecords(lbm, runtime);

			} catch (Exception e) {
				log.error("Failed to create Data Report Runtime", e);
				if (lbm == null) {
					return null;
				}
			}

			return runtime;
		} else {
			return null;
		}
	}

	protected void updateDataRuntimeNumberOfRecords(LogBrowsingManager lbm,
			DataReportRuntime runtime) {
		// Records are counted in pages of 25: with 60 records the pages hold 25, 25 and 10, then
		// an empty or null page ends the loop and the count is 60.
		int leap = 25;
		int count = 0;
		try {

			lbm.setUsingProxy(false);
			RecordsMaskTableModel model = lbm.getFirstEntries(leap);
			while (!isCanceled && model != null && model.getRowCount() > 0) {
				count += model.getRowCount();
				model = lbm.getNextEntries(leap);
			}

			// Not reached if paging throws; the error is logged and the runtime keeps its previous
			// record count.
			runtime.setNumberOfRecords(count);
		} catch (Exception e) {
			e.printStackTrace();
			log.error("Failed to update number of records for " + lbm.getId(),
					e);
		}
	}

	@Override
	public void stop() {
		super.stop();
		synchronized (this) {
			if (lbm != null) {
				lbm.cancelOperation();
			}
		}
	}
}
