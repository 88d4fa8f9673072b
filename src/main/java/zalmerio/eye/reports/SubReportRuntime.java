/*
 * Record of one sub-report run: its id, name, status, message, data-report runtimes, base
 * directory and execution info. It is persisted as a SubReportRuntime XML element whose
 * DataReportRuntime children are rebuilt on load, each linked back to this object before
 * configuring itself. SubReportGenerator creates and fills it and sets its final status from the
 * data-report runtimes.
 */
package zalmerio.eye.reports;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

public class SubReportRuntime implements XmlCofingFile { 
	/**
	 * Transient, so it is left out when the object is serialized.
	 */
	protected transient Logger log = Logger.getLogger(getClass());
	
	public static final String ATT_ID = "id";

	public static final String ATT_NAME = "name";

	public static final String ATT_DESC = "description";
	public static final String STATUS = "Status";
	public static final String MESSAGE = "Message";
	
	public static final String SUB_REPORT_RUNTIME_TAG = "SubReportRuntime";
	
	public static final String CLASS_KEY = "classKey";

	protected String subReportName = "";

	protected String id = null;
	
	protected String description = "";

	protected DataReportRuntime[] dataReportRuntime = null;

	/**
	 * Stays UNKNOWN until a task or SubReportGenerator.updateStatus sets it; loading falls back to
	 * UNKNOWN when the Status attribute is absent.
	 */
	protected int status=ReportsConstants.UNKNOWN_STATUS;
	
	protected String message="";
	
	protected File baseFile;
	
	protected ExecutionInfo executionInfo;
	
	public SubReportRuntime() {
	}

	public String getSubReportName() {
		return subReportName;
	}

	public String getId() {
		return id;
	}

	public void setSubReportName(String _name) {
		this.subReportName = _name;
	}

	public void setId(String _id) {
		id = _id;
	}

	public void setDescription(String _desc) {
		this.description = _desc;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDataReportRuntime (DataReportRuntime dataReportRuntime []) {
		this.dataReportRuntime = dataReportRuntime;
	}

	public DataReportRuntime[] getDataReportRuntime () {
		return dataReportRuntime;
	}
	
	public void setStatus(int status){
		this.status = status;
	}

	public int getStatus(){
		return status;
	}

	public void setConfiguration(Element elem) {
		// Loads with a null query.
		setConfiguration(elem, null);
	}

	public void setConfiguration(Element elem, ReportRuntimeQuery query) {
		if(elem==null)
			return;
		
		setId(elem.getAttribute(ATT_ID));
		setSubReportName(elem.getAttribute(ATT_NAME));
		setDescription(elem.getAttribute(ATT_DESC));
		setStatus(XMLUtil.getAttribute(elem,STATUS,ReportsConstants.UNKNOWN_STATUS)); 
		setMessage(elem.getAttribute(MESSAGE));

		List list = XMLUtil.getChildsElementsByTagName(elem,"DataReportRuntime");
		// Sized from the child count, so a runtime with no DataReportRuntime children loads with
		// an empty array, not null.
		dataReportRuntime = new DataReportRuntime[list.size()];
		for(int i=0;i<list.size();i++){
			Element e = (Element)list.get(i);
			
			
			dataReportRuntime[i] = new DataReportRuntime();
			dataReportRuntime[i].setSubReportRuntime(this);
			dataReportRuntime[i].setConfiguration(e);
		}
		
	}

	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(SUB_REPORT_RUNTIME_TAG);

		elem.setAttribute(ATT_ID,getId());
		elem.setAttribute(ATT_NAME,getSubReportName());
		elem.setAttribute(ATT_DESC,getDescription());
		elem.setAttribute(STATUS,String.valueOf(getStatus()));
		elem.setAttribute(MESSAGE,getMessage());
		// Records the concrete class name, so subclass runtimes can be told apart in the saved
		// XML.
		elem.setAttribute(CLASS_KEY,getClass().getName());
		
		if(dataReportRuntime!=null){
			for(int i=0;i<dataReportRuntime.length;i++){
				elem.appendChild(dataReportRuntime[i].getConfiguration(doc));
			}	
		}
		
		return elem;
	}

	public boolean useParentBaseFile(){
		// Always false here; subclasses can override it.
		return false;
	}	
	
	public File getBaseFile() {
		return baseFile;
	}

	public void setBaseFile(File baseFile) {
		this.baseFile = baseFile;
	}
	
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public SubReportRuntime mergeRuntimes(SubReportRuntime[] runtimes){
		// The base version returns this runtime unchanged without reading the given array.
		return this;
	}
	
	public ExecutionInfo getExecutionInfo() {
		return executionInfo;
	}

	public void setExecutionInfo(ExecutionInfo executionInfo) {
		this.executionInfo = executionInfo;
	}

}
