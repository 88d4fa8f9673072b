/*
 * Records one statistics execution as a start and end time, a duration, and flags for whether
 * statistics and anomaly computation ran, stored as attributes of an ExecutionInfo XML element.
 * Two shared comparators order infos by start time, one also breaking ties on end time, with nulls
 * first. timeFrameExists scans an array of infos to decide whether a requested time frame lies
 * within a recorded execution that has the requested flags set.
 */
package zalmerio.eye.site.statistics.result;

import java.io.Serializable;
import java.util.Comparator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.util.XMLUtil;

public class StatisticsExecutionInfo  extends ExecutionInfo {
	
	private static final long serialVersionUID = -9113675823004129853L;

	public static final String STATISTICS_EXECUTION_INFO_TAG = "ExecutionInfo";
	
	public static final String START_TIME_ATT = "startTime";
	
	public static final String END_TIME_ATT = "endTime";
	
	public static final String EXECUTION_TIME_ATT = "executionTime";
	
	public static final String STATISTICS_RAN_ATT = "statisticsRan";
	
	public static final String ANOMALIES_RAN_ATT = "anomaliesRan";
	
	public static final ExecutionInfosComparator execInfoComp = new ExecutionInfosComparator();
	
	public static final ExecutionInfosStartComparator execInfoStartComp = new ExecutionInfosStartComparator();
	
	/**
	 * Orders by start time, then by end time; nulls sort before any info and two nulls are equal.
	 * Non-null arguments must be StatisticsExecutionInfo, or the cast throws ClassCastException.
	 */
	public static class ExecutionInfosComparator implements Comparator,Serializable {

		private static final long serialVersionUID = 6251073122000727637L;

		@Override
		public int compare(Object o1, Object o2) {
			if ( o1 == null && o2 == null )
				return 0;
			
			if ( o1 == null )
				return -1;
			
			if ( o2 == null )
				return 1;
			
			StatisticsExecutionInfo ei1 = (StatisticsExecutionInfo)o1;
			StatisticsExecutionInfo ei2 = (StatisticsExecutionInfo)o2;
			
			if ( ei1.getStartTime() > ei2.getStartTime() )
				return 1;
			if ( ei1.getStartTime() < ei2.getStartTime() )
				return -1;
			
			if ( ei1.getEndTime() > ei2.getEndTime() )
				return 1;
			if ( ei1.getEndTime() < ei2.getEndTime() )
				return -1;
			
			return 0;
		}
		
	}
	
	/**
	 * Same null handling as ExecutionInfosComparator but compares start times only, so infos with
	 * equal starts and different ends compare as 0.
	 */
	public static class ExecutionInfosStartComparator implements Comparator,Serializable {

		private static final long serialVersionUID = 8191990385447268184L;

		@Override
		public int compare(Object o1, Object o2) {
			if ( o1 == null && o2 == null )
				return 0;
			
			if ( o1 == null )
				return -1;
			
			if ( o2 == null )
				return 1;
			
			StatisticsExecutionInfo ei1 = (StatisticsExecutionInfo)o1;
			StatisticsExecutionInfo ei2 = (StatisticsExecutionInfo)o2;
			
			if ( ei1.getStartTime() > ei2.getStartTime() )
				return 1;
			if ( ei1.getStartTime() < ei2.getStartTime() )
				return -1;
			
			return 0;
		}
		
	}
	
	public StatisticsExecutionInfo () {
		
	}
	
	/**
	 * executionTime and both flags keep their Java defaults, 0 and false.
	 */
	public StatisticsExecutionInfo ( long startTime,long endTime ) {
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	public StatisticsExecutionInfo ( long startTime,long endTime,long executionTime,boolean statisticsRan,boolean anomaliesRan ) {
		this(startTime,endTime);
		this.executionTime = executionTime;
		this.statisticsRan = statisticsRan;
		this.anomaliesRan = anomaliesRan;
	}
	
	@Override
	public void setConfiguration(Element elem) {
		// Missing attributes fall back to -1 for the three times, true for statisticsRan and false
		// for anomaliesRan.
		this.setStartTime(XMLUtil.getAttribute(elem, START_TIME_ATT, -1L));
		this.setEndTime(XMLUtil.getAttribute(elem,END_TIME_ATT, -1L));
		this.setExecutionTime(XMLUtil.getAttribute(elem, EXECUTION_TIME_ATT, -1L));
		this.setStatisticsRan(XMLUtil.getAttribute(elem, STATISTICS_RAN_ATT, true));
		this.setAnomaliesRan(XMLUtil.getAttribute(elem, ANOMALIES_RAN_ATT,false));
	}

	@Override
	public Element getConfiguration(Document doc) {
		// All five values are written as strings, which setConfiguration parses back; timeFrameKey
		// is not stored in the element.
		Element elem = doc.createElement(STATISTICS_EXECUTION_INFO_TAG);
		
		elem.setAttribute(START_TIME_ATT, String.valueOf(this.getStartTime()));
		elem.setAttribute(END_TIME_ATT, String.valueOf(this.getEndTime()));
		elem.setAttribute(EXECUTION_TIME_ATT, String.valueOf(this.getExecutionTime()));
		elem.setAttribute(STATISTICS_RAN_ATT, String.valueOf(this.isStatisticsRan()));
		elem.setAttribute(ANOMALIES_RAN_ATT,String.valueOf(this.isAnomaliesRan()));
		
		return elem;
	}
	
	@Override
	public int hashCode() {
		// Hashes the text start-end; for example, start 10 and end 20 hash as the string 10-20, so
		// infos with the same times hash alike whatever their flags.
		return  (startTime + "-" + endTime).hashCode();
	}
	
	public static boolean timeFrameExists ( StatisticsExecutionInfo[] executionInfos,long startTime,long endTime ) {
		// Requires statisticsRan on the covering info and does not check anomaliesRan.
		return timeFrameExists(executionInfos, startTime, endTime,true,false);
	}
	
	/**
	 * Infos ending before startTime are skipped, and the first one not skipped decides the answer,
	 * so the outcome depends on array order. For example, with infos 0-50 and 100-200, a frame
	 * 120-150 skips the first and is covered by the second. A frame 60-150 reaches the second, is
	 * not inside it, and gives false.
	 */
	public static boolean timeFrameExists ( StatisticsExecutionInfo[] executionInfos,long startTime,long endTime,boolean statisticsRan, boolean anomaliesRan ) {
		StatisticsExecutionInfo info;
		
		long start;
		long end;
		
		for (int i = 0; i < executionInfos.length; i++) {
			info = executionInfos[i];
			
			start = info.getStartTime();
			end = info.getEndTime();
			
			if ( end < startTime )
				continue;
			
			// Info end time is not before the start time; the time frame
			// must lie inside this info, otherwise the result is false
			if ( startTime >= start && endTime <= end ) {
				// Timeframe is covered (inside info)
				boolean result = true;
				
				// When both flags are false, a covering info is enough; statisticsRan replaces the
				// result with the info's own flag, and anomaliesRan further requires the info's
				// anomaliesRan.
				if ( statisticsRan )
					result = info.isStatisticsRan();
				if ( anomaliesRan )
					result = result && info.isAnomaliesRan();
				
				return result;
			}
			return false;
		}
		
		return false;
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

	public boolean isAnomaliesRan() {
		return anomaliesRan;
	}

	public void setAnomaliesRan(boolean anomaliesRan) {
		this.anomaliesRan = anomaliesRan;
	}

	public boolean isStatisticsRan() {
		return statisticsRan;
	}

	public void setStatisticsRan(boolean statisticsRan) {
		this.statisticsRan = statisticsRan;
	}
	
	/**
	 * Not included in the XML element or in hashCode.
	 */
	protected String timeFrameKey;

	protected long startTime;
	
	protected long endTime;
	
	protected long executionTime;
	
	protected boolean statisticsRan;
	
	protected boolean anomaliesRan;

	public long getExecutionTime() {
		return executionTime;
	}

	public void setExecutionTime(long executionTime) {
		this.executionTime = executionTime;
	}

	public String getTimeFrameKey() {
		return timeFrameKey;
	}

	public void setTimeFrameKey(String timeFrameKey) {
		this.timeFrameKey = timeFrameKey;
	}

}
