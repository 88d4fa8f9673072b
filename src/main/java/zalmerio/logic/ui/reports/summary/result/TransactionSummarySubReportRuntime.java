/*
 * Extends SubReportRuntime with the totals, time span, sla and dims of a set of transaction
 * summaries, holding each summary as a TransactionSummaryResult. getConfiguration and
 * setConfiguration let the superclass handle its part of the element first, then add or read these
 * attributes and one TransactionSummaryResult child per transaction. getFramesList lazily merges
 * the frames of all transactions into one list: frame j of every transaction is added into a
 * shared slot j, and an sla is derived for each slot.
 */
package zalmerio.logic.ui.reports.summary.result;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.SubReportRuntime;
import zalmerio.eye.util.XMLUtil;

public class TransactionSummarySubReportRuntime extends SubReportRuntime{

    public static final String DEFAULT_FRAME_KEY_ATT ="defaultFrameKey";
    public static final String TOTAL_ATT = "total";
    public static final String TOTAL_ERROR_ATT = "totalError";
    public static final String SLA_ATT ="sla";
    public static final String DIMS_ATT ="dims";
    public static final String START_TIME_ATT ="startTime";
    public static final String END_TIME_ATT ="endTime";
	
	protected long startTime = 0,endTime = 0;
	protected String defaultFrameKey = "";
	protected long total;
	protected double sla = -1;
	protected long[] dims;
	protected long totalError;
	
	/**
	 * Null until updateFramesList builds it. Once built it is kept as is, even if
	 * transactionsResult changes afterwards.
	 */
	protected List framesList;
	/**
	 * Raw list of TransactionSummaryResult entries; getConfiguration and updateFramesList cast
	 * each entry to that type.
	 */
	protected List transactionsResult = new ArrayList();


	@Override
	public Element getConfiguration(Document doc){
		Element elem = super.getConfiguration(doc);

		elem.setAttribute(TOTAL_ATT, String.valueOf(getTotal()));
		elem.setAttribute(TOTAL_ERROR_ATT, String.valueOf(getTotalError()));
		elem.setAttribute(SLA_ATT, String.valueOf(getSla()));
		elem.setAttribute(START_TIME_ATT, String.valueOf(getStartTime()));
		elem.setAttribute(END_TIME_ATT, String.valueOf(getEndTime()));
		
		
		for( int i =0; i< transactionsResult.size();i++){
			TransactionSummaryResult result = (TransactionSummaryResult)transactionsResult.get(i);
			Element e =result.getConfiguration(doc);
			if(e != null) elem.appendChild(e );
		}
		
		// The attribute is written only when the key is non-empty, so a null or empty key leaves
		// it off the element.
		if(defaultFrameKey != null && defaultFrameKey.length() > 0){
			elem.setAttribute(DEFAULT_FRAME_KEY_ATT, defaultFrameKey);
		}
		
		
		// Joins dims with commas, so {4,0,2} becomes "4,0,2"; null dims write an empty string.
		StringBuffer buffer = new StringBuffer();

		
		if(dims != null){
			for (int i = 0; i < dims.length; i++) {
				if(i>0) buffer.append(",");
				buffer.append(dims[i]);
			}
		}	
		
		
		elem.setAttribute(DIMS_ATT,buffer.toString());
		
		return elem;
	}
	
	@Override
	public void setConfiguration(Element elem){
		super.setConfiguration(elem);
		
		// Clears the list so that reading an element replaces earlier transactions instead of
		// adding to them.
		transactionsResult.clear();
		
		setStartTime(XMLUtil.getAttribute(elem, START_TIME_ATT, 0L));
		setEndTime(XMLUtil.getAttribute(elem, END_TIME_ATT, 0L));
		setTotal(XMLUtil.getAttribute(elem, TOTAL_ATT, 0L));
		setTotalError(XMLUtil.getAttribute(elem, TOTAL_ERROR_ATT, 0L));
		setSla(XMLUtil.getAttribute(elem, SLA_ATT, -1d));

		setDims(XMLUtil.getAttribute(elem, DIMS_ATT, ""));
		List list = XMLUtil.getChildsElementsByTagName(elem, TransactionSummaryResult.TRANSACTION_SUMMARY_RESULT_TAG);
		
		for(int i=0;i<list.size();i++){
			Element e = (Element)list.get(i);
			TransactionSummaryResult result = new TransactionSummaryResult();
			result.setConfiguration(e);
			addTransactionResult(result);
		}	

		// Falls back to null rather than "" when the attribute is missing, which matches
		// getConfiguration leaving the attribute off for an empty key.
		setDefaultFrameKey(XMLUtil.getAttribute(elem, DEFAULT_FRAME_KEY_ATT, null));

	}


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


	public String getDefaultFrameKey() {
		return defaultFrameKey;
	}


	public void setDefaultFrameKey(String defaultFrameKey) {
		this.defaultFrameKey = defaultFrameKey;
	}


	public List getTransactionsResult() {
		return transactionsResult;
	}


	public void setTransactionsResult(List transactionsResult) {
		this.transactionsResult = transactionsResult;
	}
	
	public void addTransactionResult( TransactionSummaryResult result){
		this.transactionsResult.add(result);
	}


	public long[] getDims() {
		return dims;
	}


	public void setDims(long[] dims) {
		this.dims = dims;
	}


	public double getSla() {
		return sla;
	}


	public void setSla(double sla) {
		this.sla = sla;
	}


	public long getTotal() {
		return total;
	}


	public void setTotal(long total) {
		this.total = total;
	}


	public long getTotalError() {
		return totalError;
	}


	public void setTotalError(long totalError) {
		this.totalError = totalError;
	}	
	
	/**
	 * Parses the same way as the dims setter of TransactionSummaryResult: "4,0,2" gives {4,0,2},
	 * empty or null input keeps the current array, and a non-numeric part throws
	 * NumberFormatException.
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
	
	public List getFramesList() {
		if(framesList == null) updateFramesList();
		return framesList;
	}


	/**
	 * Merges frames by position. If transaction A holds frame totals [10,20] and B holds [5], the
	 * result has two slots with totals 15 and 20. Each slot takes its start and end time from the
	 * first transaction that has a frame at that index, and slots are added to framesList in the
	 * order they are created.
	 */
	public void updateFramesList() {
		// Returns at once when the list is already built, so repeated calls reuse the cached list.
		if(framesList != null) return ;
		
		framesList = new ArrayList();
		
		
		TransactionSummaryTimeResult[] timeResults = null;
		
		for(int i=0;i<transactionsResult.size();i++){
			TransactionSummaryResult result = (TransactionSummaryResult)transactionsResult.get(i);
			List list = result.getFramesList();
			// The array grows to the largest frame count seen so far, keeping earlier frames.
			if(timeResults == null || timeResults.length < list.size()){
				TransactionSummaryTimeResult[] grown = new TransactionSummaryTimeResult[list.size()];
				if(timeResults != null) System.arraycopy(timeResults, 0, grown, 0, timeResults.length);
				timeResults = grown;
			}
			for(int j=0;j<list.size();j++){
				TransactionSummaryTimeResult timeResult = (TransactionSummaryTimeResult)list.get(j);
				
				if(timeResults[j] == null){
					// Three dims are allocated per slot, and each frame's dims are added into them
					// by index.
					timeResults[j] = new TransactionSummaryTimeResult();
					timeResults[j].setDims(new long[3]);
					timeResults[j].setStartTime(timeResult.getStartTime());
					timeResults[j].setEndTime(timeResult.getEndTime());
					framesList.add(timeResults[j]);
				}
				// Totals and errors accumulate across transactions, so frames with totalError 2
				// and 3 leave 5 in the slot.
				timeResults[j].setTotal(timeResults[j].getTotal()+timeResult.getTotal());
				timeResults[j].setTotalError(timeResults[j].getTotalError()+timeResult.getTotalError());


				long[] totalDims = timeResults[j].getDims();
				long[] dims = timeResult.getDims();
				
				for( int k =0; k<dims.length;k++){
					totalDims[k] += dims[k];
				}
			}
			
			
			// After each transaction is merged, every slot's sla is recomputed as the percentage
			// without errors. Total 200 and totalError 10 give (1 - 10/200)*100 = 95.0, and a slot
			// with total 0 gets 100.0 so no division by zero happens.
			for(int j=0;j<timeResults.length;j++){
				double sla = timeResults[j].getTotal() == 0 ? 100.0d
						: ( 1.0d - 1.0d*timeResults[j].getTotalError() / timeResults[j].getTotal() )*100.0d;
				timeResults[j].setSla(sla);
			}			
			
		}
	}	
	
}
