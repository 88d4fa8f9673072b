/*
 * Holds the counts for one time frame of a transaction (total, errors, time span, sla and a dims
 * array) and converts them to and from a TimeTransactionSummaryResult DOM element.
 * setConfiguration reads back the attributes in the same form getConfiguration writes them.
 */
package zalmerio.logic.ui.reports.summary.result;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class TransactionSummaryTimeResult {

	public static final String TIME_TRANSACTION_SUMMARY_RESULT_TAG = "TimeTransactionSummaryResult";
	public static final String TOTAL_ATT = "total";
	public static final String TOTAL_ERROR_ATT = "totalError";
	public static final String SLA_ATT ="sla";
	public static final String DIMS_ATT ="dims";
	public static final String START_TIME_ATT ="startTime";
	public static final String END_TIME_ATT ="endTime";

	protected  long startTime, endTime;
	protected long total;
	protected long[] dims;
	protected long totalError;
	
	/**
	 * Starts at -1, the fallback also used when the sla attribute is missing.
	 */
	protected double sla = -1;
	
	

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

	public void setConfiguration( Element elem){
		// A null element leaves all fields unchanged.
		if(elem == null) return;

		setTotal(XMLUtil.getAttribute(elem, TOTAL_ATT, 0L));
		setTotalError(XMLUtil.getAttribute(elem, TOTAL_ERROR_ATT, 0L));
		setStartTime(XMLUtil.getAttribute(elem, START_TIME_ATT, 0L));
		setEndTime(XMLUtil.getAttribute(elem, END_TIME_ATT, 0L));
		setSla(XMLUtil.getAttribute(elem, SLA_ATT, -1d));
		


		// An empty or missing dims attribute keeps the current array, which stays null on a new
		// instance.
		setDims(XMLUtil.getAttribute(elem, DIMS_ATT, ""));
	}
	
	public Element getConfiguration( Document doc){
		Element e = doc.createElement(TIME_TRANSACTION_SUMMARY_RESULT_TAG);
		
		e.setAttribute(TOTAL_ATT, String.valueOf(getTotal()));
		e.setAttribute(TOTAL_ERROR_ATT, String.valueOf(getTotalError()));
		e.setAttribute(START_TIME_ATT, String.valueOf(getStartTime()));
		e.setAttribute(END_TIME_ATT, String.valueOf(getEndTime()));
		e.setAttribute(SLA_ATT, String.valueOf(getSla()));
	
		// Joins dims with commas, so {1,2,3} becomes "1,2,3"; null dims write an empty string.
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
	 * Parses comma-separated longs, so "1,2,3" gives {1,2,3}. A part that is not a plain number
	 * makes Long.parseLong throw NumberFormatException, and empty or null input keeps the old
	 * array.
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
	
}
