/*
 * Top-level security report holding the cases, an optional time rule, and two sub-reports: the
 * cases sub-report at position 0 and the IP sub-report at position 1. Its XML holds one Case
 * element per case followed by the time rule. Reading it back rebuilds the cases, parses the time
 * rule and hands the new case array to both sub-reports. Both generators read the time rule from
 * here and clone it for each case.
 */
package zalmerio.ext.tehila.reports;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.SubReport;
import zalmerio.eye.util.XMLUtil;

public class TehilaSecurityReport extends Report
{
	protected TehilaSecuirtyIPSubReport ipReport;
	protected TehilaSecurityCasesSubReport csReport;
	protected TehilaCase thilaCases[];
	
	public TehilaSecurityReport()
	{
		this(null);

	}
	
	public TehilaSecurityReport(FilterCollection _timeRule)
	{
		super();
		timeRule = _timeRule;
		this.thilaCases = new TehilaCase[0];
		ipReport  = new TehilaSecuirtyIPSubReport();
		csReport = new TehilaSecurityCasesSubReport(this.thilaCases);
		// setConfiguration casts subReports[0] and subReports[1] back to these types, so this
		// order must stay fixed.
		setSubreports(new SubReport[]{csReport,ipReport});
		csReport.setReport(this);
		ipReport.setReport(this);
		
		setGenerator(new TehilaSecurityReportGenerator());
		getGenerator().setReport(this);
		

	}
	
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		TehilaCase []cases = getThilaCases();
		for(int i=0;i<cases.length;i++)
		{
			Element e =cases[i].getConfiguration(doc);
			elem.appendChild(e);
		}
		if(timeRule!=null)
		{
			elem.appendChild(timeRule.getConfiguration(doc));
		}
		return elem;

	}

	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		List cases = XMLUtil.getElementsByTagName(elem, "Case");
		this.thilaCases = new TehilaCase[cases.size()];
		for(int i=0;i<cases.size();i++)
		{
			TehilaCase tcase = new TehilaCase();
			tcase.setConfiguration((Element)cases.get(i));
			// A case without an id gets its position as id, e.g. "2" for the third case, because
			// the runtime maps key results by id.
			if(tcase.getId() ==null)
				tcase.setId(String.valueOf(i));
			thilaCases[i]=tcase;
		}
		
		//set the time rule
		Element fe = XMLUtil.getFirstElementByTagName(elem,"FilterCollection");
		if(fe!=null)
		{
			FilterCollection fc = new FilterCollection();
			RecordMask mask = new RecordMask();
			// The time rule is parsed against a record with one date column in the form MM/dd/yyyy
			// HH:mm:ss.
			DateMask dateMask = new DateMask ("MM/dd/yyyy HH:mm:ss");
			MaskColumn [] cols = {dateMask};
			mask.setColumns(cols);
			FilterManager fman = new FilterManager();
			fc.setConfiguration(fe,mask,fman);
			setTimeRule(fc);
		}
		
		// Takes the sub-reports from the array, relying on the cases-then-IP order set in the
		// constructor, and gives both the new case array.
		this.csReport=(TehilaSecurityCasesSubReport)this.subReports[0];
		this.ipReport=(TehilaSecuirtyIPSubReport)this.subReports[1];
		
		this.csReport.setTcases(thilaCases);
		this.ipReport.setTehilaCases(thilaCases);
	}

	public ReportRuntime createReportRuntime()
	{
		return new TehilaSecurityReportRuntime();
	}
	
	public TehilaCase[] getThilaCases()
	{
		return thilaCases;
	}
	public void setThilaCases(TehilaCase[] thilaCases)
	{
		// Only this field changes; the sub-reports receive their cases in setConfiguration.
		this.thilaCases = thilaCases;
	}
	public static void main(String[] args)
	{
		
	}
	public TehilaSecurityCasesSubReport getCsReport()
	{
		return csReport;
	}
	public void setCsReport(TehilaSecurityCasesSubReport csReport)
	{
		this.csReport = csReport;
	}
	public TehilaSecuirtyIPSubReport getIpReport()
	{
		return ipReport;
	}
	public void setIpReport(TehilaSecuirtyIPSubReport ipReport)
	{
		this.ipReport = ipReport;
	}
}
