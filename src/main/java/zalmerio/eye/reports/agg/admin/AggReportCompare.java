/*
 * Lets several stored aggregation report runs be opened together for comparison. The composite id
 * names one report-and-run pair per part, and it is parsed into units on a single
 * AggReportCompareRuntime that also keeps this group and the full id.
 */
package zalmerio.eye.reports.agg.admin;

import java.util.ArrayList;

import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportRuntimeQuery;
import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.reports.agg.result.AggReportCompareRuntime;
import zalmerio.eye.reports.group.ReportGroup;

public class AggReportCompare extends ReportGroup {
	
	@Override
	public ReportRuntime createReportRuntime(){
		return new AggReportCompareRuntime();
	}

	
	@Override
	public ReportRuntime getReportRuntimeById(String id, ReportRuntimeQuery query){
		// The bar is escaped because split takes a regular expression, so "a-x1|b-y2" yields two
		// parts.
		String []ids = id.split("\\|");
		
		// create
		AggReportCompareRuntime runtime = new AggReportCompareRuntime();
		ArrayList list = new ArrayList();
		
		for(int i=0;i<ids.length;i++) {
			int index = ids[i].indexOf("-");
			// The split is at the first dash. The report id must be non-empty and the run id at
			// least two characters: "r1-ab" gives "r1" and "ab", "r1-a" fails since 2 < 2 is
			// false. Failing parts are silently dropped.
			if(index>0 && index<ids[i].length()-2){
				String reportId = ids[i].substring(0,index);
				String runtimeId = ids[i].substring(index+1);
				ReportRuntimeUnit unit = new ReportRuntimeUnit(reportId, runtimeId);
				list.add(unit);
			}
		}
		
		// set list of runtimes to pass to
		runtime.setReportRuntimes(list);
		runtime.setSourceReport(this);
		runtime.setId(id);
		return runtime;
	}
	
	
		
}
