/*
 * Sub-report for the top source and destination IPs. getGenerator hands out a new
 * TehilaSecuirtyIPSubReportGen bound to this instance, and the parent SubReport logic handles all
 * storing and reading of the configuration.
 */
package zalmerio.ext.tehila.reports;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.SubReport;
import zalmerio.eye.reports.SubReportGenerator;

public class TehilaSecuirtyIPSubReport extends SubReport
{
	/**
	 * Filled by TehilaSecurityReport.setConfiguration, although the generator reads its cases from
	 * the parent report instead.
	 */
	protected TehilaCase[] tehilaCases;
	
	public TehilaSecuirtyIPSubReport()
	{
		super();
	}
	
	public TehilaSecuirtyIPSubReport(TehilaCase[] _thilaCases)
	{
		tehilaCases = _thilaCases;
	}

	@Override
	public SubReportGenerator getGenerator()
	{
		TehilaSecuirtyIPSubReportGen repgen = new TehilaSecuirtyIPSubReportGen();
		repgen.setSubReport(this);
		return repgen;
	}

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		return super.getConfiguration(doc);
	}

	public TehilaCase[] getTehilaCases()
	{
		return tehilaCases;
	}

	public void setTehilaCases(TehilaCase[] tehilaCases)
	{
		this.tehilaCases = tehilaCases;
	}
	
}
