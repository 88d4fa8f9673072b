/*
 * Tests one report and answers true when it is accepted.
 */
package zalmerio.eye.reports;

public interface ReportFilter { 
	public boolean isAccepted(Report report);
}
