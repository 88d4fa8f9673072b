package zalmerio.ext.tehila.reports;

import zalmerio.eye.reports.ReportGenerator;
import zalmerio.eye.reports.ReportRuntime;

/**
 * <p>Title: TehilaSecurityReportGenerator</p>
 * <p>Description: Creates the runtime of the security report</p>
 */
public class TehilaSecurityReportGenerator extends ReportGenerator {

	/**
	 * Supplies the security-specific runtime so the base generator fills a
	 * TehilaSecurityReportRuntime instead of a plain ReportRuntime.
	 */
	protected ReportRuntime createReportRuntime(){
		return new TehilaSecurityReportRuntime();
	}
	public static void main(String[] args) {
	}
	
}
