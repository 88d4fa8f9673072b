/*
 * Holds the settings of one statistics computation: bucket size in milliseconds, day-of-week use,
 * weekend and weekday flags, two minimum-data thresholds and the last-value-as-mean options.
 * setConfiguration reads seven of them from XML attributes named by the constants below, and
 * getConfiguration writes the same seven back. computeWeekDays is in neither, so it keeps its
 * in-memory value. getTimeFrameKey derives a lookup key from the bucket size, and clone gives an
 * independent copy.
 */
package zalmerio.eye.site.statistics.admin;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

public class StatisticsComputationLogicInfo implements Cloneable {

	public static final String STATISTICS_COMPUTATION_LOGIC_INFO_TAG = "StatisticsComputationLogicInfo";
	public static final String BUCKET_SIZE_ATT = "bucketSize";
	public static final String USE_DOW_ATT = "useDow";
	public static final String COMPUTE_WEEKENDS_ATT = "computeWeekends";

	public static final String MIN_DATA_FOR_INITIAL_STATISTICS = "minDataForInitialStatistics";
	public static final String MIN_DATA_TO_UPDATE_STATISTICS = "minDataToUpdateStatistics";

	public static final String USE_LAST_VALUE_AS_MEAN = "useLastValueAsMean";
	public static final String MIN_LAST_VALUE_WEIGHT = "minLastValueWeight";


	public static final String DOW_EXT = "_dow";
	public static final String GLOBAL = "global";
	/**
	 * The product 259,200,000 is computed in int arithmetic and fits below Integer.MAX_VALUE
	 * before widening to long; beyond about 24 days, int arithmetic written this way would
	 * overflow.
	 */
	public static final long DEAFULT_MIN_DATA_FOR_INITIAL_STATISTICS = 1000 * 60 * 60 * 24 * 3; // 3 days

	// Bucket size in milliseconds
	protected long statisticsBucketsSize;
	
	// Use day of week
	protected boolean useDow;
	protected boolean computeWeekDays = true;
	protected boolean computeWeekends = true; 

	// Min data for initial statistics
	protected long minDataForInitialStatistics; // first time
	protected long minDataToUpdateStatistics; // all other times
	
	// Consider the last value instead of the mean
	protected boolean useLastValueAsMean = false;
	protected int minLastValueWeight = -1;

	
	public void setConfiguration(Element elem) {
		// Each read passes its fallback as the third argument: -1 for the bucket size, both
		// minimum-data values and minLastValueWeight; true for useDow and computeWeekends; false
		// for useLastValueAsMean.
		statisticsBucketsSize = XMLUtil.getAttribute(elem, BUCKET_SIZE_ATT, -1L);
		useDow = XMLUtil.getAttribute(elem, USE_DOW_ATT, true);
		computeWeekends = XMLUtil.getAttribute(elem, COMPUTE_WEEKENDS_ATT, true);
		
		minDataForInitialStatistics = XMLUtil.getAttribute(elem, MIN_DATA_FOR_INITIAL_STATISTICS, -1L);
		minDataToUpdateStatistics = XMLUtil.getAttribute(elem, MIN_DATA_TO_UPDATE_STATISTICS, -1L);
		
		useLastValueAsMean = XMLUtil.getAttribute(elem, USE_LAST_VALUE_AS_MEAN, false);
		minLastValueWeight = XMLUtil.getAttribute(elem, MIN_LAST_VALUE_WEIGHT, -1);
	}
	
	
	public Element getConfiguration(Document doc) {
		// The document creates the element but does not attach it; the caller must append it.
		Element elem = doc.createElement(STATISTICS_COMPUTATION_LOGIC_INFO_TAG);
		elem.setAttribute(BUCKET_SIZE_ATT, String.valueOf(statisticsBucketsSize));
		elem.setAttribute(USE_DOW_ATT, String.valueOf(useDow));
		elem.setAttribute(COMPUTE_WEEKENDS_ATT, String.valueOf(computeWeekends));
		
		elem.setAttribute(MIN_DATA_FOR_INITIAL_STATISTICS, String.valueOf(minDataForInitialStatistics));
		elem.setAttribute(MIN_DATA_TO_UPDATE_STATISTICS, String.valueOf(minDataToUpdateStatistics));
		
		elem.setAttribute(USE_LAST_VALUE_AS_MEAN, String.valueOf(useLastValueAsMean));
		elem.setAttribute(MIN_LAST_VALUE_WEIGHT, String.valueOf(minLastValueWeight));
		
		return elem;
	}

	public String getTimeFrameKey() {
		// When DateUtil returns null the key is "global" whatever useDow says; otherwise "_dow" is
		// appended when useDow is set, so a key k becomes k_dow.
		String key = DateUtil.getTimeKey(statisticsBucketsSize);
		if (useDow && (key != null)) {
			key = key + DOW_EXT;
		}
		if (key == null) return GLOBAL;
		return key;
	}
	
	@Override
	public Object clone() {
		// All instance fields are primitives, so the shallow copy from Object.clone shares nothing
		// with the original. The class implements Cloneable, so super.clone does not throw here
		// and the catch branch, which logs and returns null, is not reached.
		StatisticsComputationLogicInfo info = null;
		try {
			info = (StatisticsComputationLogicInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone statistics computation logic info", e);
		}
		return info;
	}

	
	protected final static Logger log = Logger.getLogger(StatisticsComputationLogicInfo.class);
	
	public long getStatisticsBucketsSize() {
		return statisticsBucketsSize;
	}

	public void setStatisticsBucketsSize(long statisticsBucketsSize) {
		this.statisticsBucketsSize = statisticsBucketsSize;
	}

	public boolean isUseDow() {
		return useDow;
	}

	public void setUseDow(boolean useDow) {
		this.useDow = useDow;
	}
	
	public long getMinDataForInitialStatistics() {
		return minDataForInitialStatistics;
	}

	public void setMinDataForInitialStatistics(long minDataForInitialStatistics) {
		this.minDataForInitialStatistics = minDataForInitialStatistics;
	}

	public long getMinDataToUpdateStatistics() {
		return minDataToUpdateStatistics;
	}

	public void setMinDataToUpdateStatistics(long minDataToUpdateStatistics) {
		this.minDataToUpdateStatistics = minDataToUpdateStatistics;
	}

	public boolean isUseLastValueAsMean() {
		return useLastValueAsMean;
	}

	public void setUseLastValueAsMean(boolean useLastValueAsMean) {
		this.useLastValueAsMean = useLastValueAsMean;
	}

	public int getMinLastValueWeight() {
		return minLastValueWeight;
	}

	public void setMinLastValueWeight(int minLastValueWeight) {
		this.minLastValueWeight = minLastValueWeight;
	}

	public boolean isComputeWeekDays() {
		return computeWeekDays;
	}

	public void setComputeWeekDays(boolean computeWeekDays) {
		this.computeWeekDays = computeWeekDays;
	}

	public boolean isComputeWeekends() {
		return computeWeekends;
	}

	public void setComputeWeekends(boolean computeWeekends) {
		this.computeWeekends = computeWeekends;
	}
}
