/*
 * Comparison form of the group runtime: only the child at index 0 is marked compared, and a child
 * report the inherited lookup cannot find is sought in each child group runtime in order.
 */
package zalmerio.eye.reports.agg.result;

import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.group.ReportGroupRuntime;

public class AggReportCompareRuntime extends AggReportGroupRuntime {


	@Override
	protected boolean isRuntimeUnitCompared(int runtimeIndex) {
		return runtimeIndex == 0;
	}
	
	@Override
	public Report getChildReport(ReportsManager mgr, ReportRuntimeUnit unit) {
		Report rep = super.getChildReport(mgr, unit);
		// The first non-null report from a child group is returned.
		if (rep == null) {
			ReportRuntime[] runtimes = getRuntimesObjects();
			ReportGroupRuntime groupRuntime = null;
			for (int i = 0; i < runtimes.length; i++) {
				if (runtimes[i] instanceof ReportGroupRuntime) {
					groupRuntime = (ReportGroupRuntime) runtimes[i];
					rep = groupRuntime.getChildReport(mgr,unit);
					if (rep != null)
						return rep;
				}
			}
		}
		return rep;
	}
}
