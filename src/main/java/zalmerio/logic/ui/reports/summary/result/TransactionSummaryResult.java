/*
 * Holds one transaction's summary (total and error counts, a start/end time span, status, id,
 * name, sla and a dims number array) plus a list of per-frame TransactionSummaryTimeResult
 * entries, and converts it to and from a DOM element. setConfiguration reads the attributes and
 * then the TimeTransactionSummaryResult children of a FramesResult child. getConfiguration writes
 * the same attributes and rebuilds that nested structure, so output from one can be read back by
 * the other.
 */
package zalmerio.logic.ui.reports.summary.result;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class TransactionSummaryResult {

	public static final String TRANSACTION_SUMMARY_RESULT_TAG = "TransactionSummaryResult";
	public static final String TOTAL_ATT = "total";
	public static final String TOTAL_ERROR_ATT = "totalError";
	public static final String START_TIME_ATT ="startTime";
	public static final String END_TIME_ATT ="endTime";
	public static final String STATUS_ATT ="status";
	public static final String ID_ATT ="id";
	public static final String NAME_ATT ="name";
	public static final String SLA_ATT ="sla";
	public static final String DIMS_ATT ="dims";
	public static final String DEFAULT_FRAME_KEY_ATT ="defaultFrameKey";
	public static final String FRAMES_RESULT_TAG ="FramesResult";
	public static final String MINUTE_FRAME_KEY = "minute";
	public static final String HOUR_FRAME_KEY = "hour";
	public static final String DAY_FRAME_KEY = "day";
	
	protected  long startTime, endTime;
	protected long total;
	protected int status;
	/**
	 * Starts at -1, the same fallback setConfiguration uses when the sla attribute is absent.
	 */
	protected double sla = -1;
	protected String id = ""; 
	protected String name = "";
	protected long[] dims;
	protected long totalError;
	
	/**
	 * Raw list whose entries are cast to TransactionSummaryTimeResult when written out, so only
	 * that type may be added.
	 */
	protected List framesList = new ArrayList();
	protected String defaultFrameKey = "";
	
	
	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	/**
	 * A null element returns before anything changes. Otherwise the frames are cleared first, so a
	 * reload replaces the earlier frames rather than appending to them.
	 */
	public void setConfiguration( Element elem){
		if(elem == null) return;
		framesList.clear();
		
		setTotal(XMLUtil.getAttribute(elem, TOTAL_ATT, 0L));
		setTotalError(XMLUtil.getAttribute(elem, TOTAL_ERROR_ATT, 0L));
		setStartTime(XMLUtil.getAttribute(elem, START_TIME_ATT, 0L));
		setEndTime(XMLUtil.getAttribute(elem, END_TIME_ATT, 0L));
		setStatus(XMLUtil.getAttribute(elem, STATUS_ATT, 0));
		setId(XMLUtil.getAttribute(elem, ID_ATT, ""));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, ""));
		setSla(XMLUtil.getAttribute(elem, SLA_ATT, -1d));
		setDefaultFrameKey(XMLUtil.getAttribute(elem, DEFAULT_FRAME_KEY_ATT, ""));
		
		// Without a FramesResult child, the frame list stays empty after the clear above.
		Element framesElem = XMLUtil.getFirstElementByTagName(elem, FRAMES_RESULT_TAG);
		if(framesElem != null){
			List elemList = XMLUtil.getChildsElementsByTagName(framesElem,TransactionSummaryTimeResult.TIME_TRANSACTION_SUMMARY_RESULT_TAG);
			
			for(int i=0;i<elemList.size();i++){
				Element e = (Element)elemList.get(i);
				TransactionSummaryTimeResult result = new TransactionSummaryTimeResult();
				result.setConfiguration(e);
				addFrameResult(result);
			}
			
		}		
		
		// An absent or empty dims attribute leaves the current dims array as it was, since
		// setDims(String) ignores empty input.
		setDims(XMLUtil.getAttribute(elem, DIMS_ATT, ""));
	}
	
	public Element getConfiguration( Document doc){
		Element e = doc.createElement(TRANSACTION_SUMMARY_RESULT_TAG);

		e.setAttribute(TOTAL_ATT, String.valueOf(getTotal()));
		e.setAttribute(TOTAL_ERROR_ATT, String.valueOf(getTotalError()));
		e.setAttribute(START_TIME_ATT, String.valueOf(getStartTime()));
		e.setAttribute(END_TIME_ATT, String.valueOf(getEndTime()));
		e.setAttribute(STATUS_ATT, String.valueOf(getStatus()));
		e.setAttribute(ID_ATT, getId());
		e.setAttribute(NAME_ATT, getName());
		e.setAttribute(SLA_ATT, String.valueOf(getSla()));
		e.setAttribute(DEFAULT_FRAME_KEY_ATT, getDefaultFrameKey());
		
		// The FramesResult wrapper is appended even with no frames, so a reader finds an empty
		// container rather than none.
		Element elem = doc.createElement(FRAMES_RESULT_TAG);
		for(int i=0;i<framesList.size();i++){
			TransactionSummaryTimeResult result = (TransactionSummaryTimeResult)framesList.get(i);
			elem.appendChild(result.getConfiguration(doc));
		}
		
		e.appendChild(elem);
		
		// Joins dims with commas, so {3,5,7} becomes "3,5,7". A null array writes an empty string,
		// which setDims(String) reads back as no change.
		StringBuffer buffer = new StringBuffer();
		if(dims != null){
			for (int i = 0; i < dims.length; i++) {
				if(i>0) buffer.append(",");
				buffer.append(dims[i]);
			}
		}
		e.setAttribute(DIMS_ATT, buffer.toString());		
		return e;
	}

	public List getFramesList() {
		return framesList;
	}

	/**
	 * Stores the given list itself, so later changes the caller makes to it show here and in
	 * getConfiguration.
	 */
	public void setFramesList(List framesList) {
		this.framesList = framesList;
	}
	
	public void addFrameResult( TransactionSummaryTimeResult data){
		framesList.add(data);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDefaultFrameKey() {
		return defaultFrameKey;
	}

	public void setDefaultFrameKey(String defaultFrameKey) {
		this.defaultFrameKey = defaultFrameKey;
	}

	public double getSla() {
		return sla;
	}

	public void setSla(double sla) {
		this.sla = sla;
	}

	public long[] getDims() {
		return dims;
	}

	public void setDims(long[] dims) {
		this.dims = dims;
	}

	/**
	 * Splits on commas and parses each part, so "3,5,7" gives {3,5,7}. A part with spaces or
	 * non-digits makes Long.parseLong throw NumberFormatException, and null or empty input keeps
	 * the old array.
	 */
	public void setDims(String str) {
		if(str != null && str.length() > 0){
			String[] dimsStr = str.split(",");
			dims = new long[dimsStr.length];
			for (int i = 0; i < dimsStr.length; i++) {
				dims[i] = Long.parseLong(dimsStr[i]);
			}		
		}
	}	
	public long getTotalError() {
		return totalError;
	}

	public void setTotalError(long totalError) {
		this.totalError = totalError;
	}
	
	/**
	 * Successful count as total minus errors, so total 120 and totalError 20 give 100.
	 */
	public long getTotalOK(){
		return total-totalError;
	}
}
