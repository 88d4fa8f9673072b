/*
 * Maps each report to the runtimes given with it for a problem view; adding an equal report again
 * replaces its runtimes, and getReportsMap returns the map itself, not a copy.
 */
package zalmerio.eye.site.problem.results;

import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.site.problem.ProblemViewResult;

public class ProblemReportResult extends ProblemViewResult {

	protected HashMap reportsMap = new HashMap();

	public void addReportResult(Report rep, ReportRuntime[] runtimes) {
		reportsMap.put(rep, runtimes);
	}

	public Map getReportsMap() {
		return reportsMap;
	}

}
