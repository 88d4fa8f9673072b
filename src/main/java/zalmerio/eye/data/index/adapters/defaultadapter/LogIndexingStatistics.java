/*
 * Keeps a per-log record of how much data was indexed each day, keyed by the day's start
 * timestamp, and persists it as XML in the log's index directory. Callers add sizes with
 * addDailyIndexSize, trim old days with removeDailyIndexSizes, and read an average and peak over
 * recent full days with getAverageAndMaxIndexDataSizes. loadLogIndexingStatistics rebuilds an
 * instance from the XML file through setConfiguration, and save writes it back through
 * getConfiguration with entries sorted oldest first. The dailyIndexSizes map is the one mutable
 * state all these methods share, and this class puts no locking around it.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

public class LogIndexingStatistics implements Serializable {
	
	private static final long serialVersionUID = 5325847404945594472L;
	
	public static final String LOG_INDEXING_STATISTICS_FILE_NAME = "logIndexingStatistics.xml";
	public static final String LOG_INDEXING_STATISTICS_TAG       = "LogIndexingStatistics";
	
	public static final String DAILY_INDEX_SIZE_TAG              = "DailyIndexSize";
	public static final String DAY_START_TIME_TAG                = "dayStartTime";
	public static final String FORMATTED_DAY_START_TIME_TAG      = "formattedDayStartTime";
	public static final String INDEX_SIZE_ATT                    = "indexSize";
	
	protected String lbmId;
	
	/**
	 * Maps a day's start time in milliseconds to its entry, so there is at most one entry per
	 * distinct timestamp and repeated adds for the same day merge into it.
	 */
	protected HashMap<Long, DailyIndexSize> dailyIndexSizes = new HashMap<Long, DailyIndexSize>();
	
	protected final static DailyIndexSizeComparator dailyIndexSizeComp = new DailyIndexSizeComparator();
	
	/**
	 * Used only by getConfiguration to write a readable copy of each day start alongside the raw
	 * timestamp.
	 */
	protected final static SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm:ss.SSS");
	
	/**
	 * How many of the newest days the no-argument removeDailyIndexSizes keeps; read from
	 * configuration when the instance is created, default 8.
	 */
	protected int numberOfStatisticsDayToKeep = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
			"index.adapters.defaultadapter.numberOfLogIndexingStatisticsDaysToKeep", 8);
	
	/**
	 * How many days the no-argument getAverageAndMaxIndexDataSizes samples, read from
	 * configuration per instance, default 7.
	 */
	protected int numberOfStatisticsDaysForComputation =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
			"index.adapters.defaultadapter.numberOfLogIndexingStatisticsDaysForAverageComputation", 7);
	
	protected final static Logger log = Logger.getLogger(LogIndexingStatistics.class);
	
	public LogIndexingStatistics(){
		
	}
	
	public LogIndexingStatistics(String lbmId){
		this.lbmId = lbmId;
	}
	
	/**
	 * A null entry is ignored; otherwise its values are merged through the long overload, so the
	 * passed object itself is never stored in the map.
	 */
	public void addDailyIndexSize(DailyIndexSize dailyIndexSize){
		if(dailyIndexSize != null){
			long dayStartTime = dailyIndexSize.dayStartTime;
			long indexSize = dailyIndexSize.indexSize;
			addDailyIndexSize(dayStartTime, indexSize);
		}
	}
	
	/**
	 * Sizes for an existing day are summed: adding 100 and then 50 for the same dayStartTime
	 * leaves one entry of 150. The key is the exact timestamp given, so callers must pass the same
	 * normalized day start for values to merge.
	 */
	public void addDailyIndexSize(long dayStartTime, long indexSize){
		DailyIndexSize dailyIndexSize = dailyIndexSizes.get(dayStartTime);
		if(dailyIndexSize == null){
			dailyIndexSize = new DailyIndexSize(dayStartTime, indexSize);
			dailyIndexSizes.put(dayStartTime, dailyIndexSize);
		}else{
			dailyIndexSize.indexSize += indexSize;
		}
	}
	
	/**
	 * Returns a new list sorted by dayStartTime, oldest first; reordering the list leaves the map
	 * untouched, although the entry objects are shared with it.
	 */
	public List<DailyIndexSize> getSortedDailyIndexSize(){
		List<DailyIndexSize> list = new ArrayList<DailyIndexSize>(dailyIndexSizes.values());
		Collections.sort(list, dailyIndexSizeComp);
		
		return list;
	}	
	
	public void removeDailyIndexSizes(){
		removeDailyIndexSizes(numberOfStatisticsDayToKeep);
	}
	
	/**
	 * Removes the oldest entries until sizeToKeep remain: with 10 days and sizeToKeep 8, len is 2
	 * and the two earliest days are dropped. A sizeToKeep of 0 removes every entry.
	 */
	public void removeDailyIndexSizes(int sizeToKeep){
		List<DailyIndexSize> dailyIndexSizesList = getSortedDailyIndexSize();
		if(dailyIndexSizesList != null && dailyIndexSizesList.size() > sizeToKeep ){
			int len = dailyIndexSizesList.size() - sizeToKeep;
			for(int i = 0; i < len; i++){
				DailyIndexSize indexSize = dailyIndexSizesList.get(i);
				dailyIndexSizes.remove(indexSize.dayStartTime);
			}
		}
	}
	
	public long[] getAverageAndMaxIndexDataSizes(){
		return getAverageAndMaxIndexDataSizes(numberOfStatisticsDaysForComputation);
	}
	
	/**
	 * Samples numberOfSamplings consecutive days ending the day before the current one, so the
	 * current day is left out, and a day with no entry counts as 0. Returns {average, max}, or
	 * null when numberOfSamplings is zero or negative. Example: three days of 30, missing and 60
	 * give total 90, average 30, max 60.
	 */
	public long[] getAverageAndMaxIndexDataSizes(int numberOfSamplings){
		if(numberOfSamplings <= 0){
			return null;
		}
		
		Calendar cal = Calendar.getInstance();
		
		DateUtil.getStartTimeByStep(System.currentTimeMillis(), DateUtil.DAY, cal);
		
		// Map lookups match keys exactly, so this start time must be computed the same way as the
		// dayStartTime values that were added.
		cal.add(Calendar.DAY_OF_YEAR, -1);
		long dayStartTime = cal.getTimeInMillis();
		
		long average = 0;
		long max = 0;		
		
		long total  = 0;
		long size   = 0;
		
		DailyIndexSize dailyIndexSize = null;
		
		for(int i = 0; i < numberOfSamplings; i ++){
			
			dailyIndexSize = dailyIndexSizes.get(dayStartTime);
			size = dailyIndexSize != null ? dailyIndexSize.indexSize : 0L;
			
			// max starts at 0, so when none of the sampled days has an entry both results are 0.
			if(size > max){
				max = size;
			}
			
			total += size;
			
			// Stepping back with Calendar.add rather than subtracting a fixed 24 hours keeps the
			// same wall-clock time across daylight-saving changes.
			cal.add(Calendar.DAY_OF_YEAR, -1);
			dayStartTime = cal.getTimeInMillis();
		}
		
		// Integer division truncates: a total of 100 over 3 days gives an average of 33.
		average = total / numberOfSamplings;
		
		return new long[]{average, max};
	}
	
	/**
	 * Returns an empty instance when the file is absent or when XMLUtil yields no document or root
	 * element, so callers always get a usable object.
	 */
	public static LogIndexingStatistics loadLogIndexingStatistics(String lbmId){
		LogIndexingStatistics logIndexingStatistics = new LogIndexingStatistics(lbmId);
		File logIndexingStatisticsFile = new File(DefaultIndexingHelper.getIndexDirectory(lbmId), 
				                                  LOG_INDEXING_STATISTICS_FILE_NAME);
		
		if(!logIndexingStatisticsFile.exists()){
			return logIndexingStatistics;
		}
		
		logIndexingStatistics = new LogIndexingStatistics(lbmId);
		
		Document doc = XMLUtil.parseXML(logIndexingStatisticsFile.getAbsolutePath());
		Element elem = doc != null ? doc.getDocumentElement() : null;		
		if(elem != null){
			logIndexingStatistics.setConfiguration(elem);
		}
		
		return logIndexingStatistics;
	}
	
	/**
	 * Merges each DailyIndexSize child through addDailyIndexSize, so loading into an instance that
	 * already has data adds to the days already present. A child missing either attribute is
	 * skipped silently; a value that fails to parse is logged and skipped, and the remaining
	 * children are still read.
	 */
	public void setConfiguration(Element elem){
		
		if(elem != null){
			List children = XMLUtil.getChildsElementsByTagName(elem, DAILY_INDEX_SIZE_TAG);
			
			if(children != null){
				Element e = null;
				
				String dayStartTimeStr = null;
				String indexSizeStr    = null; 
				
				long dayStartTime = 0;
				long indexSize    = 0;
				
				for(int i = 0; i < children.size(); i++){
					e = (Element) children.get(i);
					
					dayStartTimeStr =  XMLUtil.getAttribute(e, DAY_START_TIME_TAG, null);
					if(dayStartTimeStr!= null){
						
						try{
							dayStartTime = Long.parseLong(dayStartTimeStr);
							
							indexSizeStr = XMLUtil.getAttribute(e, INDEX_SIZE_ATT, null);
							if(indexSizeStr != null){
								
								try{
									indexSize = Long.parseLong(indexSizeStr);
									
									addDailyIndexSize(dayStartTime, indexSize);
									
								}catch(Throwable t){							
									log.error("Failed to parse index size " + indexSizeStr + " of log statistics for log " + lbmId, t);
								}
							}						
						}catch(Throwable t){							
							log.error("Failed to parse day start time " + dayStartTimeStr + " of log statistics for log " + lbmId, t);
						}					
					}
				}			
			}
		}
		
	}
	
	public void save(){
		String directory = DefaultIndexingHelper.getIndexDirectory(lbmId);
		
		save(directory);
	}
	
	/**
	 * Builds a new document with a single LogIndexingStatistics root and writes it under
	 * directory. Any exception is logged and not rethrown, so callers get no signal that the save
	 * failed.
	 */
	public void save(String directory){
        try{
        	Document doc = XMLUtil.buildXml();
			Element elem = getConfiguration(doc);
			
			doc.appendChild(elem);
			
			File logIndexingStatisticsFile = new File(directory, LOG_INDEXING_STATISTICS_FILE_NAME);
			
			XMLUtil.saveXml(doc, logIndexingStatisticsFile);
		   
        } catch (Exception e) {
            log.error("Failed to save log indexing statistics for " + lbmId, e);
        }
	}
	
	/**
	 * Creates the root element without attaching it; the caller appends it to doc. Each child
	 * keeps the raw millisecond timestamp, which setConfiguration reads back, plus a copy
	 * formatted in the JVM default time zone that setConfiguration does not read.
	 */
	public Element getConfiguration(Document doc){
		
		Element elem = doc.createElement(LOG_INDEXING_STATISTICS_TAG);
		
		List<DailyIndexSize> list = getSortedDailyIndexSize();
		
		if(list != null){
			DailyIndexSize dailyIndexSize = null;
			for(int i = 0; i < list.size(); i++){
				dailyIndexSize = list.get(i);
				Element e = doc.createElement(DAILY_INDEX_SIZE_TAG);
				
				e.setAttribute(DAY_START_TIME_TAG, String.valueOf(dailyIndexSize.dayStartTime));
				try{
					String formattedDate = sdf.format(new Date(dailyIndexSize.dayStartTime));
					e.setAttribute(FORMATTED_DAY_START_TIME_TAG, formattedDate);
					
				}catch(Exception ex){
					log.error("Failed to format date of timestamp " +  dailyIndexSize.dayStartTime, ex);
				}
				
				e.setAttribute(INDEX_SIZE_ATT, String.valueOf(dailyIndexSize.indexSize));
				elem.appendChild(e);
			}
		}
		
		return elem;
	}
	
	/**
	 * Equality and hash code depend only on dayStartTime, so two entries for the same day with
	 * different sizes are equal.
	 */
	public static class DailyIndexSize {
		
		long dayStartTime;
		long indexSize;
		
		public DailyIndexSize(long dayStartTime, long indexSize){
			this.dayStartTime = dayStartTime;
			this.indexSize = indexSize;
		}
		
		public int hashCode(){
			return String.valueOf(dayStartTime).hashCode();
		}
		
		public boolean equals(Object obj){
			if(obj instanceof DailyIndexSize){
				return ((DailyIndexSize)obj).dayStartTime == dayStartTime;
			}
			
			return super.equals(obj);
		}
		
	}
	
	/**
	 * Orders ascending by dayStartTime, comparing with explicit branches rather than subtracting,
	 * which avoids overflow when narrowing a long difference to int.
	 */
	static class DailyIndexSizeComparator implements Comparator<DailyIndexSize>{

		public int compare(DailyIndexSize o1, DailyIndexSize o2) {
			long dayStart1 = o1.dayStartTime;
			long dayStart2 = o2.dayStartTime;
			
			if(dayStart1 > dayStart2){
				return 1;
			}
			
			if(dayStart1 < dayStart2){
				return -1;
			}
			
			return 0;
		}
		
	}
	
	
}
