/*
 * Builds a transaction summary for a report window. The window is cut into equal time frames, and
 * each selected transaction type is queried frame by frame for status counts. Counts roll up from
 * per-frame results into one result per transaction, and then into grand totals on the shared
 * sub-report runtime. The public run fixes the window, frame length and data session, then calls
 * the per-transaction run once per resolved paradigm, which calls the per-frame run once per
 * frame.
 */
package zalmerio.logic.ui.reports.summary.admin;

import java.util.Date;
import java.util.Map;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.reports.tasks.ReportTask;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.TransactionTypeViewModel;
import zalmerio.logic.ui.TransactionTypeViewModelFactory;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.reports.summary.result.TransactionSummaryResult;
import zalmerio.logic.ui.reports.summary.result.TransactionSummarySubReportRuntime;
import zalmerio.logic.ui.reports.summary.result.TransactionSummaryTimeResult;

public class TransactionSummaryTask extends ReportTask {

	protected TransactionSummarySubReportRuntime getTransactionSummarySubReportRuntime() {
		return (TransactionSummarySubReportRuntime) getSubReportRuntime();
	}

	protected TransactionSummarySubReport getTransactionSummarySubReport() {
		return (TransactionSummarySubReport) (getGenerator().getSubReport());
	}

	/**
	 * Factory hooks: every transaction result and frame result this task builds comes from these
	 * two, so a subclass can supply its own types.
	 */
	protected TransactionSummaryResult createResult() {
		return new TransactionSummaryResult();
	}

	protected TransactionSummaryTimeResult createTimeResult() {
		return new TransactionSummaryTimeResult();
	}

	public void run(JobStatus jobStatus) {
		// The helper gives a two-entry date array, used below as index 0 for the window start and
		// index 1 for its end.
		TransactionSummaryReport report = (TransactionSummaryReport) getTransactionSummarySubReport().getReport();
		Date[] dates = TransactionSummaryGeneratorHelper.getReportRuntimeDates(report);
		long unit = TransactionSummaryGeneratorHelper.getDateUnit(dates);
		String frameKey = TransactionSummaryGeneratorHelper.getFrameKey(unit);

		// A unit of zero or less leaves the runtime untouched, with no window, frame key or SLA
		// set.
		if (unit > 0) {
			long diff = (dates[1].getTime() - dates[0].getTime());

			// A trailing partial unit is rounded up to a whole frame, so a 150-minute range with
			// a one-hour unit gives three units.
			long unitsCount = (diff + unit - 1) / unit;

			TransactionSummarySubReport subReport = getTransactionSummarySubReport();
			String dsrId = subReport.getDsrId();
			CtrlMgr ctrlMgr = ConfigMgr.getInstance().getCtrlMgr();
			// An empty or missing session id leaves dsr null; the runtime still gets its window
			// and SLA, but no transaction is queried.
			DataSessionRuntime dsr = (dsrId == null || dsrId.length() == 0) ? null
					: ctrlMgr.getDataSessionRuntimeById(dsrId);

			// The window and frame key go on the runtime before any per-transaction run, because
			// that method reads the end time back to clip the last frame and copies the frame key
			// into each result.
			TransactionSummarySubReportRuntime subReportRuntime = getTransactionSummarySubReportRuntime();
			subReportRuntime.setStartTime(dates[0].getTime());
			subReportRuntime.setEndTime(dates[1].getTime());
			subReportRuntime.setDefaultFrameKey(frameKey);

			if (dsr != null) {

				String transIds[] = subReport.getTransIds();
				String transNames[] = subReport.getTransNames();

				// With no explicit transaction list, the transaction paradigms of the session's
				// paradigm are used; the names array then holds only nulls, so lookup is by id
				// alone.
				if (transIds == null || transIds.length == 0) {
					transIds = ctrlMgr.getTransactionParadigmForSessionPradigm(dsr.getDataSesParadigmId());
					transNames = transIds == null ? null : new String[transIds.length];
				}

				if (transIds != null) {
					TransactionTypeViewModel model = TransactionTypeViewModelFactory
							.createTransactionTypeViewModel(dsr);

					// Each entry resolves by id first, and by name only when the id is empty or
					// unknown; entries matching neither are skipped.
					for (int i = 0; i < transIds.length; i++) {
						TransactionParadigm tranParadigm = (transIds[i] == null || transIds[i].length() == 0) ? null
								: BrainConfigurationRepository.getRepository().getTransactionParadigmById(transIds[i]);
						if (tranParadigm == null) {
							tranParadigm = (transNames[i] == null || transNames[i].length() == 0) ? null
									: BrainConfigurationRepository.getRepository()
											.getTransactionParadigmByName(transNames[i]);
						}
						if (tranParadigm != null) {
							run(jobStatus, model, subReport, dates[0].getTime(), unit, unitsCount, tranParadigm, dsr);
						}
					}
				}
			}
			// Percentage of error-free transactions, e.g. 200 total with 10 errors gives (1 -
			// 10/200) * 100 = 95; with nothing counted it is 100 instead of dividing by zero.
			double sla = (subReportRuntime.getTotal() == 0) ? 100
					: (1 - (double) subReportRuntime.getTotalError() / subReportRuntime.getTotal()) * 100;
			subReportRuntime.setSla(sla);
		}
	}

	protected void run(JobStatus jobStatus, TransactionTypeViewModel model, TransactionSummarySubReport subReport,
			long start, long unit, long unitsCount, TransactionParadigm tranParadigm, DataSessionRuntime dsr) {
		System.out.println("run " + tranParadigm.getName() + " from " + new Date(start));

		TransactionSummarySubReportRuntime subReportRuntime = getTransactionSummarySubReportRuntime();
		TransactionSummaryResult result = createResult();
		result.setId(tranParadigm.getId());
		result.setName(tranParadigm.getName());
		result.setDefaultFrameKey(subReportRuntime.getDefaultFrameKey());

		long startTime = start;
		// The last, partial frame ends at the report's end time.
		long end = Math.min(start + unitsCount * unit, subReportRuntime.getEndTime());

		// With a 150-minute window and a one-hour unit, the calls cover minutes 0–60, 60–120 and
		// 120–150 from the start.
		for (int i = 0; i < unitsCount; i++) {
			run(jobStatus, model, subReport, startTime, Math.min(startTime + unit, end), result, tranParadigm, dsr);
			startTime += unit;
		}

		double sla = (result.getTotal() == 0) ? 100
				: (1 - (double) result.getTotalError() / result.getTotal()) * 100;
		result.setSla(sla);
		result.setStartTime(start);
		result.setEndTime(end);

		// The transaction's totals and its three error dimensions add into the runtime's running
		// sums, and the three-slot array is created on first use.
		long dims[] = result.getDims();
		subReportRuntime.setTotal(subReportRuntime.getTotal() + result.getTotal());
		subReportRuntime.setTotalError(subReportRuntime.getTotalError() + result.getTotalError());

		long totalDims[] = subReportRuntime.getDims();
		if (totalDims == null) {
			totalDims = new long[3];
			subReportRuntime.setDims(totalDims);
		}
		for (int i = 0; i < totalDims.length; i++) {
			totalDims[i] += dims[i];
		}

		subReportRuntime.addTransactionResult(result);
	}

	protected void run(JobStatus jobStatus, TransactionTypeViewModel model, TransactionSummarySubReport subReport,
			long start, long end, TransactionSummaryResult result, TransactionParadigm tranParadigm,
			DataSessionRuntime dsr) {

		TransactionSummaryTimeResult timeResult = createTimeResult();
		// Counts come back keyed by paradigm id plus a suffix; a missing key leaves the matching
		// count at zero.
		Map map = model.getStautesForTransactionParadigm(new TransactionParadigm[] { tranParadigm }, start, end);

		String id = tranParadigm.getId();
		Long val = (Long) map.get(id + "_" + "All");
		if (val != null) {
			timeResult.setTotal(val);
		}

		// Slot order is fixed: 0 flow errors, 1 time errors, 2 data errors, the same in every dims
		// array summed here.
		long[] dims = new long[3];
		val = (Long) map.get(id + "_" + "FlowError");
		if (val != null) {
			dims[0] = val;
		}
		val = (Long) map.get(id + "_" + "TimeError");
		if (val != null) {
			dims[1] = val;
		}
		val = (Long) map.get(id + "_" + "DataError");
		if (val != null) {
			dims[2] = val;
		}
		timeResult.setDims(dims);
		val = (Long) map.get(id + "_" + "AllError");
		if (val != null) {
			timeResult.setTotalError(val);
		}

		timeResult.setStartTime(start);
		timeResult.setEndTime(end);
		double sla = (timeResult.getTotal() == 0) ? 100
				: (1 - (double) timeResult.getTotalError() / timeResult.getTotal()) * 100;
		timeResult.setSla(sla);

		result.setTotal(result.getTotal() + timeResult.getTotal());
		result.setTotalError(result.getTotalError() + timeResult.getTotalError());

		// The first frame creates the result's three-slot array, and later frames add into it in
		// place.
		long totalDims[] = result.getDims();
		if (totalDims == null) {
			totalDims = new long[3];
			result.setDims(totalDims);
		}
		for (int i = 0; i < totalDims.length; i++) {
			totalDims[i] += dims[i];
		}
		result.addFrameResult(timeResult);
	}

}
