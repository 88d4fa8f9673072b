/*
 * Pairs a DataReport with its runtime results: a status, a record count and a path relative to the
 * parent sub-report runtime's base directory. getConfiguration nests the DataReport element inside
 * a DataReportRuntime element and stores the other values as attributes, and setConfiguration
 * rebuilds them. createLbm resolves the relative path against the parent's base file, so the
 * parent link and dataReport must be set before it runs.
 */
package zalmerio.eye.reports;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.reports.util.ReportHelper;
import zalmerio.eye.util.XMLUtil;

public class DataReportRuntime {

	public static final String DATA_REPORT_RUNTIME_TAG = "DataReportRuntime";
	//attributes
	public static final String STATUS = "StatusKey";
	
	public static final String NUM_OF_RECORDS = "NumberOfRecords";
	public static final String REL_PATH = "RelativePath";
	
	
	

	protected DataReport dataReport = null;
	protected int status = 0;
	protected int numberOfRecords;
	
	protected String relativePath = null;

	protected LogBrowsingManager lbm = null;
	
	protected SubReportRuntime subReportRuntime = null;// parent

	/**
	 * dataReport must be non-null here, since its element is appended without a check.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(DATA_REPORT_RUNTIME_TAG);

		if (elem == null)
			return null;

		// add report configuration
		elem.appendChild(dataReport.getConfiguration(doc));

		elem.setAttribute(STATUS, String.valueOf(getStatus()));
		
		elem.setAttribute(NUM_OF_RECORDS, String.valueOf(getNumberOfRecords()));
		elem.setAttribute(REL_PATH, String.valueOf(getRelativePath()));
		

		return elem;
	}

	public void setConfiguration(Element elem) {
		if (elem == null)
			return;

		setStatus(XMLUtil.getAttribute(elem, STATUS, 0));

		// A new DataReport replaces the old one even when no DataReport child is found; in that
		// case its fields stay null.
		dataReport = new DataReport();
		Element e = XMLUtil.getElementByTagName(elem,
				DataReport.DATA_REPORT_TAG);
		// add report configuration
		if (e != null)
			dataReport.setConfiguration(e);
		
		
		// parseInt throws NumberFormatException when the record-count attribute is missing or not
		// a number, and the relative path after it is then not set.
		setNumberOfRecords(Integer.parseInt(elem.getAttribute(NUM_OF_RECORDS)));
		setRelativePath(elem.getAttribute(REL_PATH));
	}

	public DataReport getDataReport() {
		return dataReport;
	}

	public void setDataReport(DataReport dataReport) {
		this.dataReport = dataReport;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	
	
	/**
	 * The manager is built from dataReport and the file at base plus relative path, then re-rooted
	 * at the base file; it is returned but not stored in the lbm field.
	 */
	public LogBrowsingManager createLbm() throws Exception {
		SiteManagment.getInstance();

		
		LogBrowsingManager lbm = ReportHelper.createLbm(dataReport, new File(getSubReportRuntime().getBaseFile(), getRelativePath()));
		
		if (lbm == null){
			return null;
		}		
		
		
		ReportHelper.updateLogBrowsingManagerRoot(lbm, getSubReportRuntime().getBaseFile());
		
		return lbm;
	}
	
	
	/**
	 * Any exception from createLbm is printed and turned into a null result; each call builds a
	 * new manager.
	 */
	public LogBrowsingManager getDrillDownLbm() {		
		SiteManagment.getInstance();
		
		try {
			
			return  createLbm();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	public LogBrowsingManager getLbm() {
		return lbm;
	}

	public void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;
	}
		

	public int getNumberOfRecords() {
		return numberOfRecords;
	}

	public void setNumberOfRecords(int numberOfRecords) {
		this.numberOfRecords = numberOfRecords;
	}

	
	public String getRelativePath() {
		return relativePath;
	}

	public void setRelativePath(String path) {
		this.relativePath = path;
	}

	public SubReportRuntime getSubReportRuntime() {
		return subReportRuntime;
	}

	public void setSubReportRuntime(SubReportRuntime subReportRuntime) {
		this.subReportRuntime = subReportRuntime;
	}

}
