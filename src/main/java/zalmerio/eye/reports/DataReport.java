/*
 * Describes one data source of a sub-report by a name plus optional log, filter and verifier ids.
 * getConfiguration writes these four values as attributes of a DataReport element, and
 * setConfiguration reads the same attribute names back, so the two methods form a round trip.
 */
package zalmerio.eye.reports;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Used by SubReport 
 *
 */
public class DataReport {
	
	
	public static final String DATA_REPORT_TAG="DataReport";
	public static final String NAME_KEY="name";
	public static final String LOG_ID_KEY="logId";
	public static final String FILTER_ID_KEY="filterId";
	public static final String VERIFIER_ID_KEY="verifierId";
		
	protected String dataReportName = null;
	
	protected String logId=null;//reference data reference; can be null;
	protected String filterId=null;//reference to filter; can be null
	protected String verifierId=null;//reference to verifier; can be null
	
	
	/**
	 * Back-reference to the owning sub-report; it is not written to or read from XML, so it must
	 * be set again after setConfiguration.
	 */
	protected SubReport subReport; //reference to parent
	
		
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(DATA_REPORT_TAG);
		if (elem == null)
			return null;
		
		elem.setAttribute(NAME_KEY, getDataReportName());
		elem.setAttribute(LOG_ID_KEY, getLogId());
		elem.setAttribute(FILTER_ID_KEY, getFilterId());
		elem.setAttribute(VERIFIER_ID_KEY, getVerifierId());		

		return elem;
	}

	/**
	 * A null element leaves the object unchanged. Under DOM rules, getAttribute returns an empty
	 * string for an absent attribute, so missing ids come back empty rather than null.
	 */
	public void setConfiguration(Element elem) {
		if (elem == null)
			return;

		setDataReportName(elem.getAttribute(NAME_KEY));		
		setLogId(elem.getAttribute(LOG_ID_KEY));
		setFilterId(elem.getAttribute(FILTER_ID_KEY));
		setVerifierId(elem.getAttribute(VERIFIER_ID_KEY));
	}
	
	
	public String getFilterId() {
		return filterId;
	}
	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}
	public String getLogId() {
		return logId;
	}
	public void setLogId(String logId) {
		this.logId = logId;
	}
	
	public String getVerifierId() {
		return verifierId;
	}
	public void setVerifierId(String verifierId) {
		this.verifierId = verifierId;
	}
	
	public SubReport getSubReport() {
		return subReport;
	}
	public void setSubReport(SubReport subReport) {
		this.subReport = subReport;
	}

	public String getDataReportName() {
		return dataReportName;
	}

	public void setDataReportName(String dataReportName) {
		this.dataReportName = dataReportName;
	}
	
}
