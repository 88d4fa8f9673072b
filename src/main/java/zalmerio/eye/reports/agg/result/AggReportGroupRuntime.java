/*
 * Merges the child runtimes of a group into one AggReportRuntime with a single
 * AggSubReportRuntime, built once on first request. Child groups are merged the same way through
 * their own getAggRuntime after the compared flag is passed down, so nesting flattens recursively.
 * Case results sharing a merge key become one entry; the rest are added as they are.
 */
package zalmerio.eye.reports.agg.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.reports.SubReportRuntime;
import zalmerio.eye.reports.group.ReportGroupRuntime;

public class AggReportGroupRuntime extends ReportGroupRuntime {
	protected AggReportRuntime aggRuntime = null;

	protected boolean compared = false; //for Comparison report

	public AggReportGroupRuntime() {

	}

	/**
	 * Synchronized lazy build; setAggRuntime supplies a runtime and skips the build.
	 */
	public synchronized AggReportRuntime getAggRuntime() {
		if (aggRuntime == null)
			initAggReportRuntime();
		return aggRuntime;
	}

	protected synchronized void initAggReportRuntime() {
		aggRuntime = new AggReportRuntime();
		aggRuntime.setId(getId());
		ReportRuntime[] runtimes = getRuntimesObjects();
		AggSubReportRuntime subReport = new AggSubReportRuntime();
		List casses = new ArrayList();
		long startTime = -1;
		long endTime = -1;
		HashMap map = new HashMap();
		for (int i = 0; i < runtimes.length; i++) {
			ReportRuntime reportRuntime = runtimes[i];
			if (i == 0)
				aggRuntime.setSourceDisplayName(reportRuntime.getSourceDisplayName());
			if (reportRuntime instanceof AggReportGroupRuntime) {
				AggReportGroupRuntime groupRuntime = ((AggReportGroupRuntime) reportRuntime);
				// The flag is set before getAggRuntime, so a child built here passes it on to its
				// own case results.
				groupRuntime.setCompared(isCompared() || isRuntimeUnitCompared(i));
				reportRuntime = groupRuntime.getAggRuntime();
			}
			if (reportRuntime instanceof AggReportRuntime) {
				AggReportRuntime aggRuntime = (AggReportRuntime) reportRuntime;
				AggSubReportRuntime subRuntime = aggRuntime.getAggSubReportRuntime();
				for (int j = 0; j < subRuntime.getReportTypeCount(); j++) {
					AggCaseResult caseResult = subRuntime.getReportTypeAt(j);
					// A case result with no source unit gets one pointing at the child's source
					// report, its agg runtime and index j.
					if (caseResult.getSourceUnit() == null) {
						ReportRuntimeUnit unit = new ReportRuntimeUnit(reportRuntime.getSourceReport(), aggRuntime, j);
						caseResult.setSourceUnit(unit);
					}
					if (caseResult.getSourceUnit() != null)
						caseResult.getSourceUnit().setCompared(isCompared() || isRuntimeUnitCompared(i));
					String mergeKey = caseResult.getMergeKey();
					if (mergeKey != null) {
						// The first case result for a merge key is stored as its clone, and later
						// ones with that key are merged into that stored entry; a null clone drops
						// it.
						AggCaseResult mergeResult = (AggCaseResult) map.get(mergeKey);
						if (mergeResult != null) {
							mergeResult.mergeResults(caseResult);

						} else {
							caseResult = (AggCaseResult) caseResult.clone();
							if (caseResult != null) {
								map.put(mergeKey, caseResult);
								casses.add(caseResult);
							}
						}
					} else
						casses.add(caseResult);
				}
				// Each aggregated child overwrites the frame key, so the last one wins.
				subReport.setDefaultFrameKey(subRuntime.getDefaultFrameKey());
				// Start becomes the earliest positive start, but any value replaces a start still
				// at or below zero: starts 0, 500, 300 give 0, then 500, then 300. End keeps the
				// latest positive end, or -1 if none.
				if (startTime <= 0 || (reportRuntime.getStartTime() > 0 && reportRuntime.getStartTime() < startTime))
					startTime = reportRuntime.getStartTime();

				if (reportRuntime.getEndTime() > 0 && reportRuntime.getEndTime() > endTime)
					endTime = reportRuntime.getEndTime();
			}
		}
		for (int i = 0; i < casses.size(); i++) {
			AggCaseResult caseResult = (AggCaseResult) casses.get(i);
			subReport.addReportTypeResult(caseResult);
		}
		subReport.setStartTime(startTime);
		subReport.setEndTime(endTime);

		aggRuntime.setStartTime(startTime);
		aggRuntime.setEndTime(endTime);
		aggRuntime.setRunningTime(getRunningTime());
		aggRuntime.setSourceReport(getSourceReport());
		aggRuntime.setSubReports(new SubReportRuntime[]{subReport});

	}

	public void setAggRuntime(AggReportRuntime aggRuntime) {
		this.aggRuntime = aggRuntime;
	}

    /**
     * Base groups mark no child as compared; subclasses choose by index.
     */
    protected boolean isRuntimeUnitCompared(int runtimeIndex) {
    	return false;
    }

	public boolean isCompared() {
		return compared;
	}

	public void setCompared(boolean compared) {
		this.compared = compared;
	}



}
