/*
 * Base search result event holding its meta description, start, end and main timestamps (-1
 * meaning unset), an event count, a link wrapper and a group representative. Values are read
 * through meta queries: getDataByMeta handles and-combinations and or-fallbacks,
 * getLogicDataBySimpleMeta applies an optional handler, and both end in getDataBySimpleMeta, which
 * here returns null, while the simple presence check answers true. Keys prefixed with "ext."
 * expose the built-in time and count values, and fully qualified keys gate a column lookup on a
 * matching ext value.
 */
package zalmerio.eye.search.data;

import java.io.Serializable;
import java.time.Instant;
import java.util.Calendar;
import java.util.Collection;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.util.DateUtil;

public class SearchDataModelEvent implements Serializable, Cloneable {
	private static final long serialVersionUID = 4196298657600577477L;
	
	protected static final String START_EXT_KEY = "ext.";
	
	protected SearchDataModelMeta meta = null;
	protected long startTime = -1;
	protected long endTime = -1;
	protected long time = -1;	
	protected int eventsCount = 0;

	protected GridValueWrapper linkWrapper;
	
	/**
	 * Read once when the class loads, defaulting to true; when false,
	 * getValueByFullyQualifiedColumnName always returns null.
	 */
	protected static final Boolean FULLY_QUALIFIED_META_QUERY_ENABLED = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("complexQuery.event.fullyQualifiedMetaQuery.enabled", true);
	protected GroupRepresentative groupRepresentative = null;
	
	public Object getDataByMeta(SearchDataMetaQuery metaQuery) {
		return getDataByMeta(metaQuery, true);
	}
	
	
	public boolean isContainsMeta(SearchDataMetaQuery metaQuery) {
		return isContainsMeta(metaQuery, true);
	}
	
	
	public Object getDataByMeta(SearchDataMetaQuery metaQuery, boolean includeOr) {
		return getDataByMeta(metaQuery, includeOr, null);
	}

	
	public Object getDataByMeta(SearchDataMetaQuery metaQuery, boolean includeOr, SearchDataQueryHandler handler) {
		if(metaQuery == null)
			return null;
		
		// An and-query returns before the or-fallback is tried: each part is resolved recursively
		// and non-null values are joined with "#", e.g. parts giving "a", null, "b" yield "a#b";
		// all null gives null.
		if(metaQuery.getAndMetaQueries() != null) {
			SearchDataMetaQuery[] andMetaQueries = metaQuery.getAndMetaQueries();
			StringBuffer buffer = null;
			for(int i = 0; i < andMetaQueries.length; i++) {
				Object obj = getDataByMeta(andMetaQueries[i], includeOr, handler);
				if(obj != null) {
					if(buffer == null) {
						buffer = new StringBuffer();
					} else {
						buffer.append("#");
					}
					buffer.append(obj.toString());
				}
			}
			return buffer == null ? null : buffer.toString();
		}
		
		Object result = getLogicDataBySimpleMeta(metaQuery, handler);
		// Or-queries go through getLogicDataBySimpleMeta directly, so their own nested or-queries
		// are not followed; the first non-null value is returned.
		if(result == null && includeOr) {
			SearchDataMetaQuery[] orMetaQueries = metaQuery.getOrMetaQueries();
			for(int i = 0; orMetaQueries != null && i < orMetaQueries.length; i++) {
				result = getLogicDataBySimpleMeta(orMetaQueries[i], handler);
				if(result != null)
					return result;
			}
		}
		return result;
	}
	
	
	public boolean isContainsMeta(SearchDataMetaQuery metaQuery, boolean includeOr) {
		if(metaQuery == null)
			return false;
			
		// Mirrors getDataByMeta, except that an and-query is not joined here and counts as present
		// when any one of its parts is present.
		boolean result = isContainsLogicDataBySimpleMeta(metaQuery);
		if(result == false && includeOr) {
			SearchDataMetaQuery[] orMetaQueries = metaQuery.getOrMetaQueries();
			for(int i = 0; orMetaQueries != null && i < orMetaQueries.length; i++) {
				result = isContainsLogicDataBySimpleMeta(orMetaQueries[i]);
				if(result)
					return result;
			}
		}
		return result;
	}	
	
	
	public Object getLogicDataBySimpleMeta(SearchDataMetaQuery metaQuery, SearchDataQueryHandler handler) {
		Object result = null;
		// For an and-query, values keep their slot order with null for missing parts, e.g. [x,
		// null]; the whole array goes to the handler, or is returned raw without one, and the
		// result is null only when every part is missing.
		if(metaQuery.getAndMetaQueries() != null) {
			SearchDataMetaQuery[] andMetaQueries = metaQuery.getAndMetaQueries();
			Object[] data = new Object[andMetaQueries.length];
			boolean foundData = false;
			for(int i = 0; i < andMetaQueries.length; i++) {
				Object obj = getDataBySimpleMeta(andMetaQueries[i]);
				if(obj != null) {
					foundData = true;
					data[i] = obj;
				}
			}
			if(foundData)
				result = handler != null ? handler.transformData(data) : data;
			else 
				result = null;
		} else {
			result = getDataBySimpleMeta(metaQuery);		
			// The handler is applied only to non-null values.
			if(result != null && handler != null)
				result = handler.transformData(result); 
		}
		return result;
	}	
	
	
	public boolean isContainsLogicDataBySimpleMeta(SearchDataMetaQuery metaQuery) {
		boolean result = false;		
		if(metaQuery.getAndMetaQueries() != null) {
			SearchDataMetaQuery[] andMetaQueries = metaQuery.getAndMetaQueries();
			// Stops at the first present part, so one present part is enough; an empty array gives
			// false.
			for(int i = 0; result == false && i < andMetaQueries.length; i++) {
				result = isContainsDataBySimpleMeta(andMetaQueries[i]);
			}
		} else {
			result = isContainsDataBySimpleMeta(metaQuery);
		}
		return result;
	}
	
	
	public Object getDataBySimpleMeta(SearchDataMetaQuery metaQuery) {
		// No data in this class, so every lookup through a meta query yields null unless this
		// method is overridden.
		return null;
	}

	public boolean isContainsDataBySimpleMeta(SearchDataMetaQuery metaQuery) {
		return true;
	}
	
	
	public Object getExtEventData(String key, SearchDataModelMeta meta) {
		return getExtEventData(key);
	}	
	
	public Object getExtEventData(String key) {
		// Only keys starting with "ext." are handled; e.g. "ext.EndTime" looks up "EndTime", while
		// "EndTime" alone gives null.
		if(key == null || !key.startsWith(START_EXT_KEY))
			return null;
		String extKey = key.substring(START_EXT_KEY.length());
	  
		return getExtEventData0(extKey);			
	}

	
	public boolean isContainsExtEventData(String key) {
		if(key == null || !key.startsWith(START_EXT_KEY))
			return false;
			
		String extKey = key.substring(START_EXT_KEY.length());
		  
		return isContainsExtEventData0(extKey);			
	}	
	
	protected Object getExtEventData0(String extKey) {
		// Names match case-insensitively; a value of -1 means unset and gives null.
		if(extKey.equalsIgnoreCase("StartTime")) {
			return getStartTime() == -1 ? null : new Long(getStartTime());
		} else if(extKey.equalsIgnoreCase("EndTime")) {
			return getEndTime() == -1 ? null : new Long(getEndTime());			
		} else if(extKey.equalsIgnoreCase("Time")
				|| extKey.equalsIgnoreCase("DistTime")) {
			return getTime() == -1 ? null : new Long(getTime());
		}else if(extKey.equalsIgnoreCase("EventsCount")) {
			return getEventsCount() == -1 ? null : new Long(getEventsCount());
		}  else if(extKey.equalsIgnoreCase("TimeDiff")) {
			
			// Null when both times are unset, end minus start when both are set (start 1000, end
			// 4000 gives 3000), and 0 when only one is set.
			return getStartTime() == -1 && getEndTime() == -1 
				? null 
				: (getStartTime() != -1 && getEndTime() != -1 
					? new Long(getEndTime() - getStartTime()) : new Long(0));
		}		 			 
		
		return null;
	}

	public boolean isContainsExtEventData0(String extKey) {
		// Reports the six recognised names as present whether or not their values are set.
		if(extKey.equalsIgnoreCase("StartTime")) {			
			return true;
		} else if(extKey.equalsIgnoreCase("EndTime")) {
			return true;			
		} else if(extKey.equalsIgnoreCase("Time")) {
			return true;
		} else if(extKey.equalsIgnoreCase("EventsCount")) {
			return true;
		} else if(extKey.equalsIgnoreCase("TimeDiff")) {
			return true;
		} else if(extKey.equalsIgnoreCase("DistTime")) {
			return true;
		}

		return false;
	}

	/**
	 * Retrieve the value of a fully qualified column name in the form extType.wantedValue.columnName.
	 */
	protected Object getValueByFullyQualifiedColumnName(String key, SearchDataModelMeta currMeta) {
		if (!FULLY_QUALIFIED_META_QUERY_ENABLED) {
			return null;
		}

		// For "a.b.c", the ext value for the normalized "a" must equal or contain "b", and then
		// column "c" is looked up; text after the second dot may itself contain dots, so "a.b.c.d"
		// looks up "c.d".
		int indexOfFirstDot = key.indexOf('.');
		if (indexOfFirstDot > -1) {
			int indexOfSecondDot = key.indexOf('.', indexOfFirstDot + 1);
			if (indexOfSecondDot > -1 && key.length() > indexOfSecondDot + 1) {
				String extType = key.substring(0, indexOfFirstDot);
				String extWantedValue = key.substring(indexOfFirstDot + 1, indexOfSecondDot);
				extType = SearchComputationColumnInfo.getNormalizedExtKey(extType);
				if (StringUtils.isNotEmpty(extType)) {
					Object extValue = getExtEventData(extType, currMeta);
					if (extValue != null) {
						if (extValue instanceof Collection) {
							if (((Collection) extValue).contains(extWantedValue)){
								return getDataByMeta(new SearchDataMetaQuery(key.substring(indexOfSecondDot + 1)));
							}
						} else {
							// Non-collection values are split on commas and compared exactly, so
							// "x, b" does not match "b" because of the leading space.
							String[] extValues = extValue.toString().split(",");
							for (String oneExtValue : extValues) {
								if (extWantedValue.equals(oneExtValue)) {
									return getDataByMeta(new SearchDataMetaQuery(key.substring(indexOfSecondDot + 1)));
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	public SearchDataModelMeta getMeta() {
		return meta;
	}
	
	
	public void setMeta(SearchDataModelMeta meta) {
		this.meta = meta;
	}
	
	
	public long getTime() {
		// Falls back to startTime while time is -1.
		return time == -1 ? startTime : time;
	}
	
	public void setTime(long time) {
		this.time = time;
	}
	
	public String getEventKey() {
		// With a key column, or with no columns, the result is null; otherwise non-function column
		// values are joined with "_", so values "x" then null give "x_", while null then "y" give
		// "y" because the separator is added only once the buffer has text.
		SearchDataMetaColumnInfo col = meta.getKeyColumn(); 
		if(col == null) {
			SearchDataMetaColumnInfo[] cols = meta.getColumns();
			if(cols != null) {
				StringBuffer buffer = new StringBuffer();
				for(int i = 0; i < cols.length; i++) {
					SearchDataMetaColumnInfo searchDataMetaColumnInfo = cols[i];
					if(!searchDataMetaColumnInfo.isFunctionColumn()) {
						SearchDataMetaQuery metaQuery = searchDataMetaColumnInfo.getMetaQuery();
						Object obj = getDataBySimpleMeta(metaQuery);
						if(buffer.length() > 0)
							buffer.append("_");
						if(obj != null) {
							buffer.append(obj);
						}
					}
				}
				return buffer.toString();
			}
		}
		return null;
	}
	
	
	public void adjustToTimeZone(TimeZone requestTimeZone, TimeZone currentTimeZone, Calendar cal, boolean setToServerTimezone) {
	}
	
	
	protected long adjustTimestampToTimeZone(TimeZone requestTimeZone, TimeZone currentTimeZone, long timestamp, Calendar cal, boolean setToServerTimezone) {		
		// When both zones are null the timestamp is returned unchanged; otherwise the DateUtil
		// difference is subtracted when moving to the server zone and added otherwise.
		if (requestTimeZone != null || currentTimeZone != null) {
			long timeDiff;
			if (setToServerTimezone) {
				timeDiff = DateUtil.getTimeDiff(requestTimeZone, currentTimeZone, timestamp);
				timestamp -= timeDiff;
			} else {
				timeDiff = DateUtil.getTimeDiff(requestTimeZone, currentTimeZone, timestamp);
				timestamp += timeDiff;
			}		
		}
		return timestamp;
	}
	
	public long getStartTime() {
		return startTime;
	}

	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public long getEndTime() {
		return endTime;
	}

	
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}


	public int getEventsCount() {
		return eventsCount;
	}


	public void setEventsCount(int eventsCount) {
		this.eventsCount = eventsCount;
		// Negative counts, e.g. -5, are stored as Integer.MAX_VALUE.
		if(this.eventsCount < 0)
			this.eventsCount = Integer.MAX_VALUE;
	}


	public GridValueWrapper getLinkWrapper() {
		return linkWrapper;
	}


	public void setLinkWrapper(GridValueWrapper linkWrapper) {
		this.linkWrapper = linkWrapper;
	}
	
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Shallow copy: the clone shares meta, linkWrapper and groupRepresentative with this
		// event.
		return super.clone();		
	}


	public Object[] getAllColumnsData() {
		if(meta != null) {
			return getAllColumnsData(meta);
		}
		return null;
	}
	
	protected Object[] getAllColumnsData(SearchDataModelMeta meta) {
		// The array follows meta.getColumns() order, each slot filled from that column's cached
		// meta query with or-fallback and no handler; null when meta or its columns are null.
		if(meta != null) {
			SearchDataMetaColumnInfo[] cols = meta.getColumns();
			if(cols != null) {
				Object[] data = new Object[cols.length];
				for(int i = 0; i < data.length; i++) {
					data[i] = getDataByMeta(cols[i].getMetaQuery());
				}
				return data;
			}
		}
		return null;
	}


	public SearchDataMetaColumnInfo[] getCurrentMetaColumns() {
		return meta == null ? null : meta.getColumns();
	}
	
	
	public GroupRepresentative getGroupRepresentative() {
		return groupRepresentative;
	}
	
	
	public void setGroupRepresentative(GroupRepresentative groupRepresentative) {
		this.groupRepresentative = groupRepresentative; 
	}

	@Override
	public String toString() {
		// Unset times (-1) print as one millisecond before the epoch.
		return "start time :" + Instant.ofEpochMilli(getStartTime())
				+ ", end time : " + Instant.ofEpochMilli(getEndTime());
	}
}
