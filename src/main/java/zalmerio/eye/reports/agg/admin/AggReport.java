/*
 * A report whose runtime is an AggReportRuntime and whose first sub-report serves as its aggregate
 * sub-report. Its time rule is written as a child element and read back from a FilterCollection
 * element parsed against a one-column date mask.
 */
package zalmerio.eye.reports.agg.admin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.agg.result.AggReportRuntime;
import zalmerio.eye.util.XMLUtil;

public class AggReport extends Report{
	
	public ReportRuntime createReportRuntime(){
		return new AggReportRuntime();
	}
	
	public AggSubReport getAggSubReport(){
		// Null when there are no sub-reports; a first entry that is not an AggSubReport throws
		// ClassCastException.
		return subReports != null && subReports.length > 0 ? (AggSubReport)subReports[0] : null;
	}
	
	public void updateFilterCollectionConfiguration(Document doc, Element elem){
		// Nothing is appended when there is no time rule.
		if(timeRule != null)
			elem.appendChild(timeRule.getConfiguration(doc));
	}

	protected void setFilterCollectionConfiguration(Element elem){
		 Element fe = XMLUtil.getFirstElementByTagName(elem, "FilterCollection"); 
		 // Without a FilterCollection element the existing time rule is kept.
		 if(fe != null){
			 FilterCollection fc = new FilterCollection();
			 RecordMask mask = new RecordMask();
			 // The only mask column parses month/day/year dates with 24-hour time, so filters are
			 // read against that one column.
			 DateMask dateMask = new DateMask("MM/dd/yyyy HH:mm:ss");
			 MaskColumn[] cols = {dateMask};
			 mask.setColumns(cols);
			 FilterManager fman = new FilterManager();
			 fc.setConfiguration(fe, mask, fman);
			 setTimeRule(fc);
		 }
	}
}
