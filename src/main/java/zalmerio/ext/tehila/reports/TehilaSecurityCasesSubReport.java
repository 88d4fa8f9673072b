/*
 * Sub-report listing each case. It keeps the case array set by the parent report and hands out a
 * new TehilaSecurityCasesSubReportGen bound to itself.
 */
package zalmerio.ext.tehila.reports;

import zalmerio.eye.reports.SubReport;
import zalmerio.eye.reports.SubReportGenerator;

public class TehilaSecurityCasesSubReport extends SubReport
{
	/**
	 * Starts empty, so generation loops zero times until cases are set.
	 */
	TehilaCase []tcases = new TehilaCase[0];

	public TehilaSecurityCasesSubReport()
	{
		
	}
	public TehilaSecurityCasesSubReport(TehilaCase _cases[])
	{
		tcases = _cases;
	}
	
	public TehilaCase[] getTcases()
	{
		return tcases;
	}

	@Override
	public SubReportGenerator getGenerator()
	{
		TehilaSecurityCasesSubReportGen repgen = new TehilaSecurityCasesSubReportGen();
		repgen.setSubReport(this);
		return repgen;
	}
	public void setTcases(TehilaCase[] tcases)
	{
		this.tcases = tcases;
	}
}
