package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.index.SearchResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.util.XMLUtil;

/**
 * Search result whose sources are logs (could be compound such as module).
 *
 */
public class LogSearchResult extends SearchResult {

	private static final long serialVersionUID = -6989105376094863286L;
	
	public static final String LOG_NAME_ATT = "logName";
	public static final String LOG_ID_ATT = "logID";
	public static final String PARENT_MODULE_NAME_ATT = "parentModuleName";
	public static final String DS_ATT = "dataSources";
	public static final LogSearchResult EMPTY_LOG_SEARCH_RESULT = new LogSearchResult();
	
	protected static long maxLimitTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerio.eye.search.maxLimitTime", 31536000000L);
	
	private DataReference startRef;
	
	private DataReference endRef;
	
	private String logId;
	
	private String logName;
	
	private LogSearchResult[] dataSources = null; //for compound logs such as modules
	
	protected String dataSourcesStr; //data sources listed as string
	
	protected String parentModuleName;
	
	protected long startTimeOfBlockLong = -1;
	
	protected String searchTerm = null;
	
	protected long searchTermFrequency = -1; 
	
	protected long steps = -1;
	
	protected long startTime = -1;
	
	protected long endTime = -1;
	
	protected ArrayList<LogSearchResult> resultsOverTime = new ArrayList(); //consecutive blocks over time (for search over time)
	
    protected String docId;
    protected HashSet matchedRecord;
    protected String segmentId;
    protected boolean empty=false;


	public LogSearchResult() {
		super();
	}
	
	public LogSearchResult(DataReference startRef) {
		setStartRef(startRef);
	}
	
	public LogSearchResult(String sourceName, DataReference startRef, DataReference endRef, String logId, String logName) {
		this(startRef, endRef);
		this.sourceName = sourceName;
		this.logId = logId;
		this.logName = logName;
	}

	public LogSearchResult(DataReference startRef, DataReference endRef) {
		setStartRef(startRef);
		setEndRef(endRef);
	}
	
	public void addLogSearchResultOverTime(LogSearchResult result) {
		long limitTime = -1;
		// With the default maxLimitTime of about 365 days in ms, anything stamped more than a year
		// ahead of now is rejected. A value of -1 turns the limit off.
		if(maxLimitTime != -1) limitTime = System.currentTimeMillis() + maxLimitTime;
		if(result != null) {
			resultsOverTime.add(result);
			//times below one day (in ms) are treated as invalid
			if(result.getStartTime() >= 86400000L && result.getEndTime() >= 86400000L && 
					(limitTime == -1 || result.getStartTime() <= limitTime) && 
					(getStartTime() == -1 || result.getStartTime() < getStartTime())) setStartTime(result.getStartTime());
			// The end is widened with the same validity checks, here applied to the result's end
			// time. Because the comparison is strictly greater, the -1 default is replaced by the
			// first valid end.
			if(result.getStartTime() >= 86400000L && result.getEndTime() >= 86400000L && 
					(limitTime == -1 || result.getEndTime() <= limitTime) && result.getEndTime() > getEndTime()) setEndTime(result.getEndTime());
			// Frequencies of -1 or 0 are skipped. While the total is still -1 the first positive
			// value replaces it instead of being added, so -1 and 5 give 5, not 4.
			if(result.getSearchTermFrequency() > 0) {
				if(getSearchTermFrequency() > 0) setSearchTermFrequency(getSearchTermFrequency() + result.getSearchTermFrequency());
				else setSearchTermFrequency(result.getSearchTermFrequency());
			}
		}
	}
	
	/**
	 * For overtime search results
	 * @param result
	 */
	public synchronized void addLogSearchResult(LogSearchResult result) {
		if(result == null) return;
		LogSearchResult[] resultsOverTime = result.getResultsOverTime();
		if(resultsOverTime != null && resultsOverTime.length > 0) {
			for(int i=0; i < resultsOverTime.length; i++) {
				addLogSearchResultOverTime(resultsOverTime[i]);
			}
		}
	}
	
	/**
	 * Merges attributes of another LogSearchResult (e.g., of a child source) with this one
	 * @param result to merge with this one
	 */
	public void mergeLogSearchResult(LogSearchResult result) {
		mergeLogSearchResult(result, null);
	}
	
	/**
	 * Merges attributes of another LogSearchResult (e.g., of a child source) with this one
	 * @param result to merge with this one
	 */
	public void mergeLogSearchResult(LogSearchResult result, Comparator dataRefComp) {
		if(result == null) return;
		// As in the over-time merge, frequencies of -1 or 0 are skipped and the first positive
		// value replaces the -1 default instead of being added.
		long freq = getSearchTermFrequency();
		long resultFreq = result.getSearchTermFrequency();
		if(resultFreq > 0) freq = freq > 0 ? freq + resultFreq : resultFreq;
		if(result.getEndTime() > endTime)
			setEndTime(result.getEndTime());
		setSearchTermFrequency(freq);
		// Without a comparator the data references are left as they are, and only frequency and
		// end time are merged.
		if(dataRefComp != null) {
			DataReference startRef = getStartRef();
			DataReference resultStartRef = result.getStartRef();
			// This keeps the earlier start ref and the later end ref according to the comparator.
			// The comparator receives null refs as they are.
			if(dataRefComp.compare(resultStartRef, startRef) < 0) {
				setStartRef(resultStartRef);
			}
			DataReference endRef = getEndRef();
			DataReference resultEndRef = result.getEndRef();
			if(dataRefComp.compare(resultEndRef, endRef) > 0) {
				setEndRef(resultEndRef);
			}	
		}
	}
	
	public void mergeOverTimeResults(LogSearchResult[] results) {
		ArrayList<LogSearchResult> list = new ArrayList<LogSearchResult>();
		LogSearchResult[] resultsOverTime = getResultsOverTime();
		if(resultsOverTime != null) {
			for(int i=0; i < resultsOverTime.length; i++) {
				list.add(resultsOverTime[i]);
			}
		}
		for(int i=0; i < results.length; i++) {
			resultsOverTime = results[i].getResultsOverTime();
			for(int j=0; j < resultsOverTime.length; j++) {
				list.add(resultsOverTime[j]);
			}
		}
		setResultsOverTime(list);
	}
	
	public String getDataSourcesAsString() {
		if(dataSourcesStr != null) return dataSourcesStr;
		// If dataSourcesStr was read back from XML, it is returned before dataSources is ever
		// looked at.
		if(dataSources == null || dataSources.length == 0) return "";
		int maxCharLength = 100;
		StringBuffer sb = new StringBuffer();
		for(int i=0; i < dataSources.length; i++) {
			if(sb.length() != 0) sb.append(", ");
			// The check runs after the separator is added. The string can therefore go somewhat
			// past 100 characters and ends in ", ...".
			if(sb.length() > maxCharLength) {
				sb.append("...");
				break;
			}
			sb.append(dataSources[i].getSourceName());
		}
		return sb.toString();
	}
	
	public String getParentModuleName() {
		if(parentModuleName == null) {
			try {
				// A module name looked up here is returned without being stored, so every call
				// does the lookup again. Any failure just gives null.
				zalmerio.eye.Module mod = SiteManagment.getInstance().getParentModule(getLogId());
				if(mod != null) return mod.getName();
			} catch(Exception e) {
				//cannot identify parent, leave blank
			}
		}
		return parentModuleName;
	}
	
	/**
	 * Converts search result into xml element
	 * @param doc to create element in
	 * @return
	 */
	public Element toXml(Document doc) {
		Element e = super.toXml(doc);
		if(logId != null) e.setAttribute(LOG_ID_ATT, logId);
		if(logName != null) e.setAttribute(LOG_NAME_ATT, logName);
		String ds = getDataSourcesAsString();
		// This method never returns null, so the attribute is always written, possibly as an empty
		// string.
		if(ds != null) {
			e.setAttribute(DS_ATT, ds);
		}
		String parentModule = getParentModuleName();
		if(parentModule != null) e.setAttribute(PARENT_MODULE_NAME_ATT, parentModule);
		return e;
	}
	
	/**
	 * Fills in attributes of search result from xml element
	 * @param e
	 */
	public void fromXml(Element e) {
		super.fromXml(e);
		logId = XMLUtil.getAttribute(e, LOG_ID_ATT, null);
		logName = XMLUtil.getAttribute(e, LOG_NAME_ATT, null);
		dataSourcesStr = XMLUtil.getAttribute(e, DS_ATT, null);
		parentModuleName = XMLUtil.getAttribute(e, PARENT_MODULE_NAME_ATT, null);
	}
	
	/**
	 * A log result is equal to another if they have the same log id, source name and start ref,
	 * and the same search term and segment id where these are set
	 */
	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(!(obj instanceof LogSearchResult)) return false;
		LogSearchResult result = (LogSearchResult)obj;
		// Both objects need a non-null log id, source name and start ref, so a result lacking any
		// of these equals only itself. The search term and segment id are compared only when this
		// object has them set.
		boolean equals = logId != null && logId.equals(result.logId) && sourceName != null && sourceName.equals(result.sourceName) &&
							startRef != null && result.startRef != null && startRef.equals(result.startRef);
		if(equals && getSearchTerm() != null) equals = getSearchTerm().equals(result.getSearchTerm());
		if(equals && getSegmentId() != null) equals = getSegmentId().equals(result.getSegmentId());
		return equals;
	}
	
	public int hashCode() {
		String logid = logId != null ? logId : "";
		String st = getSearchTerm();
		if(st == null) st = "";
		String sourceName = getSourceName();
		if(sourceName == null) sourceName = "";
		String startRefKey = startRef != null ? startRef.getKey() : "NA";
		// The hash is built from log id, search term, source name and start ref key. Segment id is
		// left out, so results that differ only in segment id may collide but stay consistent with
		// equals.
		return (logid + st + sourceName + startRefKey).hashCode();
	}
	
	public DataReference getStartRef() {
		return startRef;
	}

	public void setStartRef(DataReference startRef) {
		this.startRef = startRef;
	}

	public DataReference getEndRef() {
		return endRef;
	}

	public void setEndRef(DataReference endRef) {
		this.endRef = endRef;
	}

	public String getLogName() {
		return logName;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		if(sourceName != null && sourceName.length() > 0) {
			buffer.append(sourceName + ": ");
		}
		buffer.append("startRef=");
		buffer.append(startRef);
		buffer.append("; endRef=");
		buffer.append(endRef);
		buffer.append("; startTime=");
		buffer.append(startTime == -1 ? "N/A" : new Date(startTime).toString());
		buffer.append("; endTime=");
		buffer.append(endTime == -1 ? "N/A" : new Date(endTime).toString());
		buffer.append("; segmentId=");
		buffer.append(segmentId == null ? "N/A" : segmentId);
		buffer.append("; freq=");
		buffer.append(String.valueOf(searchTermFrequency));
		return buffer.toString();
	}

	/**
	 * @return the dataSources
	 */
	public LogSearchResult[] getDataSources() {
		return dataSources;
	}

	/**
	 * @param dataSources the dataSources to set
	 */
	public void setDataSources(LogSearchResult[] dataSources) {
		this.dataSources = dataSources;
	}
	
	/**
	 * @return the startTimeOfBlockLong
	 */
	public long getStartTimeOfBlockLong() {
		return startTimeOfBlockLong;
	}

	/**
	 * @param startTimeOfBlockLong the startTimeOfBlockLong to set
	 */
	public void setStartTimeOfBlockLong(long startTimeOfBlockLong) {
		this.startTimeOfBlockLong = startTimeOfBlockLong;
	}

	/**
	 * @return the searchTerm
	 */
	public String getSearchTerm() {
		return searchTerm;
	}

	/**
	 * @param searchTerm the searchTerm to set
	 */
	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}

	/**
	 * @return the searchTermFrequency
	 */
	public long getSearchTermFrequency() {
		return searchTermFrequency;
	}

	/**
	 * @param searchTermFrequency the searchTermFrequency to set
	 */
	public void setSearchTermFrequency(long searchTermFrequency) {
		this.searchTermFrequency = searchTermFrequency;
	}

	/**
	 * @return the steps
	 */
	public long getSteps() {
		return steps;
	}

	/**
	 * @param steps the steps to set
	 */
	public void setSteps(long steps) {
		this.steps = steps;
	}

	/**
	 * @return the startTime
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * @param startTime the startTime to set
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * @return the endTime
	 */
	public long getEndTime() {
		return endTime;
	}

	/**
	 * @param endTime the endTime to set
	 */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * @return the resultsOverTime
	 */
	public LogSearchResult[] getResultsOverTime() {
		if(resultsOverTime == null) return null;
		// This returns a copy of the list. To change the live list, use getResultsOverTimeList.
		return resultsOverTime.toArray(new LogSearchResult[resultsOverTime.size()]);
	}
	
	public List<LogSearchResult> getResultsOverTimeList() {
		return resultsOverTime;
	}

	/**
	 * @param resultsOverTime the resultsOverTime to set
	 */
	public void setResultsOverTime(ArrayList<LogSearchResult> resultsOverTime) {
		this.resultsOverTime = resultsOverTime;
	}
	
	public static class ResultsTimeComparator implements Comparator, Serializable {
		
		private static final long serialVersionUID = -6871252400845709367L;

		public int compare(Object o1, Object o2) {
			return compare((LogSearchResult)o1, (LogSearchResult)o2);
		}
		
		public int compare(LogSearchResult result1, LogSearchResult result2) {
			if(result1 == result2) return 0;
			if(result1 == null) return -1;
			if(result2 == null) return 1;
			// The difference of two epoch-ms times cannot overflow in practice. It is reduced to
			// its sign so the int result is not truncated.
			long diff = result1.getStartTime() - result2.getStartTime();
			return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
		}
		
	}
	
	public boolean isInValidTimeRange() {
		long limitTime = -1;
		if(maxLimitTime != -1) limitTime = System.currentTimeMillis() + maxLimitTime;
		// This applies the same validity rule as addLogSearchResultOverTime, but only to the
		// start. The end is checked only against the one-day floor.
		return (startTime >= 86400000L && endTime >= 86400000L && (limitTime == -1 || startTime <= limitTime));
	}

	public HashSet getMatchedRecord() {
		return matchedRecord;
	}


	public void setMatchedRecord(HashSet matchedRecord) {
		this.matchedRecord = matchedRecord;
	}


	public String getDocId() {
		return docId;
	}

	public void setDocId(String docId) {
		this.docId = docId;
	}

	public String getSegmentId() {
		return segmentId;
	}

	public void setSegmentId(String segmentId) {
		this.segmentId = segmentId;
	}

	public boolean isEmpty() {
		return empty;
	}

	public void setEmpty(boolean empty) {
		this.empty = empty;
	}

}
