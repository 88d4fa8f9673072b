package zalmerio.eye.data.filters;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermConverter;

/**
 * Filters records by the date of their date column.
 * 
 * The range is either fixed (time type -1: the min and max dates as set) or relative to now: a
 * time gap counted in a time type unit (0 days, 1 minutes, 2 hours, 3 weeks, 4 months, 5 years),
 * applied by the time operation type:
 * <ul>
 * <li>1 - last: from now less the gap up to now;</li>
 * <li>2 - previous: the whole units before the current one (for example the previous 2 days end
 * at today's midnight);</li>
 * <li>3 - from: from the day the gap back at fromGap milliseconds past midnight, for
 * timeWindowSize milliseconds (up to now when there is no window);</li>
 * <li>4 - live: as last, the range moving with now.</li>
 * </ul>
 * A relative range is computed by updateMinTime. When roundMilliseconds is set, updateMinTime
 * floors the min date (and the max date when floorMaxDate is set) to a multiple of it.
 * When useMaxDate is off, the max date does not limit the accepted dates.
 */
public class DateFilter extends AbstractFilter {

	private static final long serialVersionUID = -2850733474536781412L;

	protected static Logger log = Logger.getLogger(DateFilter.class);

	public static final String DATE_FILTER_NAME = "DateFilter";

	public static final int TIME_TYPE_NONE = -1;
	public static final int TIME_TYPE_DAYS = 0;
	public static final int TIME_TYPE_MINUTES = 1;
	public static final int TIME_TYPE_HOURS = 2;
	public static final int TIME_TYPE_WEEKS = 3;
	public static final int TIME_TYPE_MONTHS = 4;
	public static final int TIME_TYPE_YEARS = 5;

	public static final int TIME_OP_FIXED = 0;
	public static final int TIME_OP_LAST = 1;
	public static final int TIME_OP_PREVIOUS = 2;
	public static final int TIME_OP_FROM = 3;
	public static final int TIME_OP_LIVE = 4;

	public static final String MIN_DATE_ATT = "minDate";
	public static final String MAX_DATE_ATT = "maxDate";
	public static final String TIME_TYPE_ATT = "timeType";
	public static final String TIME_GAP_ATT = "timeGap";
	public static final String TIME_OP_TYPE_ATT = "timeOpType";
	public static final String FROM_GAP_ATT = "fromGap";
	public static final String TIME_WINDOW_SIZE_ATT = "timeWindowSize";
	public static final String ROUND_MS_ATT = "roundMilliseconds";

	protected Date minDate = null;
	protected Date maxDate = null;

	protected int timeType = TIME_TYPE_NONE;
	protected long timeGap = -1;
	protected int timeOpType = TIME_OP_FIXED;

	/** milliseconds past midnight of the first day, for the "from" operation */
	protected long fromGap = 0;

	/** length of the range in milliseconds for the "from" operation, 0 up to now */
	protected long timeWindowSize = 0;

	protected long roundMilliseconds = 0;
	protected boolean floorMaxDate = true;
	protected boolean useMaxDate = true;

	/** start time of a live range, -1 when not live */
	protected long liveStartTime = -1;

	public DateFilter() {
		super();
		colInd = -1;
	}

	public DateFilter(Indexing _indexing, int colIndex) {
		super(_indexing, colIndex);
	}

	@Override
	public String getName() {
		return DATE_FILTER_NAME;
	}

	@Override
	public String[] forMaskType() {
		return new String[] { "date" };
	}

	// ------------------------------------------------------------------ dates

	public Date getMinDate() {
		return minDate;
	}

	public void setMinDate(Date minDate) {
		this.minDate = minDate;
	}

	public Date getMaxDate() {
		return maxDate;
	}

	public void setMaxDate(Date maxDate) {
		this.maxDate = maxDate;
	}

	/**
	 * Sets the max date; with round set and roundMilliseconds set, it is floored to a multiple of
	 * roundMilliseconds.
	 */
	public void setMaxDate(Date maxDate, boolean round) {
		if (maxDate != null && round && roundMilliseconds > 0) {
			maxDate = new Date(floor(maxDate.getTime(), roundMilliseconds));
		}
		this.maxDate = maxDate;
	}

	/**
	 * Computes the min and max dates of a relative range from now, then rounds them by
	 * roundMilliseconds. A fixed range (time type -1 or no gap) is only rounded.
	 */
	public void updateMinTime() {
		if (isRelative()) {
			long now = System.currentTimeMillis();
			long min;
			long max;
			switch (timeOpType) {
			case TIME_OP_PREVIOUS: {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(now);
				truncate(cal, timeType);
				max = cal.getTimeInMillis();
				add(cal, timeType, -timeGap);
				min = cal.getTimeInMillis();
				break;
			}
			case TIME_OP_FROM: {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(now);
				truncate(cal, TIME_TYPE_DAYS);
				add(cal, timeType, -timeGap);
				min = cal.getTimeInMillis() + fromGap;
				max = timeWindowSize > 0 ? min + timeWindowSize : now;
				break;
			}
			default: {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(now);
				add(cal, timeType, -timeGap);
				min = cal.getTimeInMillis();
				max = now;
				if (timeOpType == TIME_OP_LIVE && liveStartTime <= 0) {
					liveStartTime = now;
				}
				break;
			}
			}
			minDate = new Date(min);
			maxDate = new Date(max);
		}
		if (roundMilliseconds > 0) {
			if (minDate != null) {
				minDate = new Date(floor(minDate.getTime(), roundMilliseconds));
			}
			if (maxDate != null && floorMaxDate) {
				maxDate = new Date(floor(maxDate.getTime(), roundMilliseconds));
			}
		}
	}

	protected boolean isRelative() {
		return timeType != TIME_TYPE_NONE && timeGap > 0;
	}

	protected static long floor(long time, long round) {
		return time - (time % round);
	}

	/**
	 * Moves the calendar to the start of its current unit.
	 */
	protected static void truncate(Calendar cal, int type) {
		switch (type) {
		case TIME_TYPE_YEARS:
			cal.set(Calendar.MONTH, Calendar.JANUARY);
		case TIME_TYPE_MONTHS:
			cal.set(Calendar.DAY_OF_MONTH, 1);
		case TIME_TYPE_DAYS:
			cal.set(Calendar.HOUR_OF_DAY, 0);
		case TIME_TYPE_HOURS:
			cal.set(Calendar.MINUTE, 0);
		case TIME_TYPE_MINUTES:
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			break;
		case TIME_TYPE_WEEKS:
			cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			break;
		default:
			break;
		}
	}

	protected static void add(Calendar cal, int type, long amount) {
		int value = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, amount));
		switch (type) {
		case TIME_TYPE_MINUTES:
			cal.add(Calendar.MINUTE, value);
			break;
		case TIME_TYPE_HOURS:
			cal.add(Calendar.HOUR_OF_DAY, value);
			break;
		case TIME_TYPE_DAYS:
			cal.add(Calendar.DAY_OF_MONTH, value);
			break;
		case TIME_TYPE_WEEKS:
			cal.add(Calendar.WEEK_OF_YEAR, value);
			break;
		case TIME_TYPE_MONTHS:
			cal.add(Calendar.MONTH, value);
			break;
		case TIME_TYPE_YEARS:
			cal.add(Calendar.YEAR, value);
			break;
		default:
			break;
		}
	}

	// ------------------------------------------------------------------ filtering

	@Override
	public boolean isRecordAccepted(Record rec) {
		return isDateAccepted(getDateFromRecord(rec));
	}

	/**
	 * Whether the date falls in the range, both ends included. A relative range not computed yet
	 * is computed first. A null date is not accepted.
	 */
	public boolean isDateAccepted(Date d) {
		if (d == null) {
			return false;
		}
		if (minDate == null && maxDate == null && isRelative()) {
			updateMinTime();
		}
		long time = d.getTime();
		if (minDate != null && time < minDate.getTime()) {
			return false;
		}
		if (useMaxDate && maxDate != null && time > maxDate.getTime()) {
			return false;
		}
		return true;
	}

	/**
	 * The record's own date when it has one, otherwise the Date in its date column (the filter's
	 * column, or the mask's date column when the filter has none); null when there is no date.
	 */
	public Date getDateFromRecord(Record rec) {
		if (rec == null) {
			return null;
		}
		long recordDate = rec.getRecordDate();
		if (recordDate != -1) {
			return new Date(recordDate);
		}
		int column = colInd;
		if (column < 0 && indexing instanceof RecordMask) {
			column = ((RecordMask) indexing).getDateColumnIndex();
		}
		if (column < 0) {
			return null;
		}
		Object[] fields = rec.getAllFields();
		int index = (indexing == null) ? column : indexing.getRecordIndex(rec, column);
		if (fields == null || index < 0 || index >= fields.length) {
			return null;
		}
		Object value = fields[index];
		return (value instanceof Date) ? (Date) value : null;
	}

	// ------------------------------------------------------------------ relative settings

	public int getTimeType() {
		return timeType;
	}

	public void setTimeType(int timeType) {
		this.timeType = timeType;
	}

	public long getTimeGap() {
		return timeGap;
	}

	public void setTimeGap(long timeGap) {
		this.timeGap = timeGap;
	}

	public int getTimeOpType() {
		return timeOpType;
	}

	public void setTimeOpType(int timeOpType) {
		this.timeOpType = timeOpType;
	}

	public boolean isLastOpType() {
		return timeOpType == TIME_OP_LAST;
	}

	public boolean isLiveOpType() {
		return timeOpType == TIME_OP_LIVE;
	}

	public long getFromGap() {
		return fromGap;
	}

	public void setFromGap(long fromGap) {
		this.fromGap = fromGap;
	}

	public long getTimeWindowSize() {
		return timeWindowSize;
	}

	public void setTimeWindowSize(long timeWindowSize) {
		this.timeWindowSize = timeWindowSize;
	}

	public long getRoundMilliseconds() {
		return roundMilliseconds;
	}

	public void setRoundMilliseconds(long roundMilliseconds) {
		this.roundMilliseconds = roundMilliseconds;
	}

	public void setFloorMaxDate(boolean floorMaxDate) {
		this.floorMaxDate = floorMaxDate;
	}

	public boolean isFloorMaxDate() {
		return floorMaxDate;
	}

	public void setUseMaxDate(boolean useMaxDate) {
		this.useMaxDate = useMaxDate;
	}

	public boolean isUseMaxDate() {
		return useMaxDate;
	}

	public long getLiveStartTime() {
		return liveStartTime;
	}

	public void setLiveStartTime(long liveStartTime) {
		this.liveStartTime = liveStartTime;
	}

	public void setTimeTypeMinutes() {
		timeType = TIME_TYPE_MINUTES;
	}

	public void setTimeTypeHours() {
		timeType = TIME_TYPE_HOURS;
	}

	public void setTimeTypeDays() {
		timeType = TIME_TYPE_DAYS;
	}

	public void setTimeTypeWeeks() {
		timeType = TIME_TYPE_WEEKS;
	}

	public void setTimeTypeMonths() {
		timeType = TIME_TYPE_MONTHS;
	}

	public void setTimeTypeYears() {
		timeType = TIME_TYPE_YEARS;
	}

	public boolean isMinutes() {
		return timeType == TIME_TYPE_MINUTES;
	}

	public boolean isHours() {
		return timeType == TIME_TYPE_HOURS;
	}

	public boolean isDays() {
		return timeType == TIME_TYPE_DAYS;
	}

	public boolean isWeeks() {
		return timeType == TIME_TYPE_WEEKS;
	}

	public boolean isMonths() {
		return timeType == TIME_TYPE_MONTHS;
	}

	public boolean isYears() {
		return timeType == TIME_TYPE_YEARS;
	}

	protected String getTimeTypeName() {
		switch (timeType) {
		case TIME_TYPE_MINUTES:
			return "minutes";
		case TIME_TYPE_HOURS:
			return "hours";
		case TIME_TYPE_DAYS:
			return "days";
		case TIME_TYPE_WEEKS:
			return "weeks";
		case TIME_TYPE_MONTHS:
			return "months";
		case TIME_TYPE_YEARS:
			return "years";
		default:
			return "";
		}
	}

	/**
	 * The range as the index's date search term, "[min TO max]" in the index's date strings (as
	 * DefaultSearcherHelper.createAllDateSearchTerm writes it); null without both dates or when
	 * the max date is not used.
	 */
	@Override
	public SearchTerm getFilterEntriesAsSearchTerm() {
		if (minDate == null || maxDate == null || !useMaxDate) {
			return null;
		}
		IndexAdapter adapter = SearchEngineManager.getInstance().getDefaultIndexAdapter();
		String start = adapter.transformToDateString(minDate.getTime());
		String end = adapter.transformToDateString(maxDate.getTime());
		if (start == null || end == null) {
			return null;
		}
		return start.equals(end) ? SearchTermConverter.createSearchTerm(start, 1, SearchTerm.DATE_EQUALS_OP_TYPE, false, SearchTerm.DATE, false)
				: SearchTermConverter.createSearchTerm("[" + start + " TO " + end + "]", 1, SearchTerm.RANGE_OP_TYPE, false, SearchTerm.DATE, false);
	}

	/**
	 * Describes the range: for a relative range its operation, gap and unit (with the computed
	 * dates too when detailed), otherwise its dates.
	 */
	public String getSummary(boolean detailed) {
		StringBuffer buffer = new StringBuffer();
		if (isRelative()) {
			switch (timeOpType) {
			case TIME_OP_PREVIOUS:
				buffer.append("previous ");
				break;
			case TIME_OP_FROM:
				buffer.append("from ");
				break;
			case TIME_OP_LIVE:
				buffer.append("live ");
				break;
			default:
				buffer.append("last ");
				break;
			}
			buffer.append(timeGap).append(' ').append(getTimeTypeName());
			if (!detailed) {
				return buffer.toString();
			}
			buffer.append(" (");
		}
		buffer.append(minDate == null ? "start" : DateUtil.transformDateToString(minDate));
		buffer.append(" - ");
		buffer.append(maxDate == null ? "end" : DateUtil.transformDateToString(maxDate));
		if (isRelative()) {
			buffer.append(")");
		}
		return buffer.toString();
	}

	// ------------------------------------------------------------------ configuration

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(FILTER_TAG);
		elem.setAttribute(CLASS_ATT, getName());
		elem.setAttribute(COL_INDEX_ATT, String.valueOf(getColIndex()));
		if (minDate != null) {
			elem.setAttribute(MIN_DATE_ATT, String.valueOf(minDate.getTime()));
		}
		if (maxDate != null) {
			elem.setAttribute(MAX_DATE_ATT, String.valueOf(maxDate.getTime()));
		}
		elem.setAttribute(TIME_TYPE_ATT, String.valueOf(timeType));
		elem.setAttribute(TIME_GAP_ATT, String.valueOf(timeGap));
		elem.setAttribute(TIME_OP_TYPE_ATT, String.valueOf(timeOpType));
		elem.setAttribute(FROM_GAP_ATT, String.valueOf(fromGap));
		elem.setAttribute(TIME_WINDOW_SIZE_ATT, String.valueOf(timeWindowSize));
		elem.setAttribute(ROUND_MS_ATT, String.valueOf(roundMilliseconds));
		return elem;
	}

	@Override
	public void setConfiguration(Element elem, Indexing indexing, FilterManager _fman) {
		setIndexing(indexing);
		int col = XMLUtil.getAttribute(elem, COL_INDEX_ATT, -1);
		if (col < 0 && indexing instanceof RecordMask) {
			col = ((RecordMask) indexing).getDateColumnIndex();
		}
		setColIndex(col);
		long min = XMLUtil.getAttribute(elem, MIN_DATE_ATT, -1L);
		long max = XMLUtil.getAttribute(elem, MAX_DATE_ATT, -1L);
		minDate = min == -1 ? null : new Date(min);
		maxDate = max == -1 ? null : new Date(max);
		timeType = XMLUtil.getAttribute(elem, TIME_TYPE_ATT, TIME_TYPE_NONE);
		timeGap = XMLUtil.getAttribute(elem, TIME_GAP_ATT, -1L);
		timeOpType = XMLUtil.getAttribute(elem, TIME_OP_TYPE_ATT, TIME_OP_FIXED);
		fromGap = XMLUtil.getAttribute(elem, FROM_GAP_ATT, 0L);
		timeWindowSize = XMLUtil.getAttribute(elem, TIME_WINDOW_SIZE_ATT, 0L);
		roundMilliseconds = XMLUtil.getAttribute(elem, ROUND_MS_ATT, 0L);
		if (isRelative()) {
			updateMinTime();
		}
	}

	// ------------------------------------------------------------------ object

	@Override
	public Object clone() {
		DateFilter result = (DateFilter) super.clone();
		if (result != null) {
			result.minDate = minDate == null ? null : (Date) minDate.clone();
			result.maxDate = maxDate == null ? null : (Date) maxDate.clone();
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DateFilter) || !super.equals(obj)) {
			return false;
		}
		DateFilter df = (DateFilter) obj;
		if (timeType != df.timeType || timeOpType != df.timeOpType || timeGap != df.timeGap || fromGap != df.fromGap
				|| timeWindowSize != df.timeWindowSize) {
			return false;
		}
		if (isRelative()) {
			return true;
		}
		return sameDate(minDate, df.minDate) && sameDate(maxDate, df.maxDate);
	}

	protected static boolean sameDate(Date d1, Date d2) {
		return d1 == null ? d2 == null : (d2 != null && d1.getTime() == d2.getTime());
	}

	@Override
	public int hashCode() {
		return getName().hashCode() * 31 + colInd;
	}

	@Override
	public String toString() {
		return "DateFilter " + getSummary(true);
	}
}
