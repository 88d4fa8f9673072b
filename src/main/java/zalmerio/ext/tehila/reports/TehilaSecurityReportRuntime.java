/*
 * Returns the first two entries of the inherited subReports array as typed sub-report runtimes:
 * index 0 as the cases runtime and index 1 as the IP runtime, each null when the array is null or
 * too short to hold it.
 */
package zalmerio.ext.tehila.reports;

import zalmerio.eye.reports.ReportRuntime;

/**
 * <p>Title: TehilaSecurityReportRuntime</p>
 * <p>Description: Keep The Runtime information in the security domain</p>
 */
public class TehilaSecurityReportRuntime extends ReportRuntime {
	
	public TehilaSecurityCasesSubReportRuntime getCaseSubReportRuntime(){
		if (subReports==null||subReports.length<1) return null;
        return ((TehilaSecurityCasesSubReportRuntime)subReports[0]);
	}
	public TehilaSecuirtyIPSubReportRuntime getIpSubReportRuntime(){
		if (subReports==null||subReports.length<2) return null;
   	 return ((TehilaSecuirtyIPSubReportRuntime)subReports[1]);
	}
	
	
}
