/*
 * Holds one search-result event: its start, end and display times, an events count and the column
 * layout (meta), and resolves meta queries to values. getDataByMeta joins the parts of an
 * and-query with "#", or looks up a simple query and then falls back to its or-queries; each
 * lookup ends in getDataBySimpleMeta, which returns null here, so values come only from a subclass
 * that overrides it. Keys starting with "ext." are resolved by getExtEventData0 to the time
 * fields, the count, a time difference or merged data. Several methods read meta, so it must be
 * set before getEventKey is called.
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

public class SearchDataModelEvent implements Serializable, Cloneable
{
    private static final long serialVersionUID = 4196298657600577477L;

    /**
     * Marks keys for built-in event values; getExtEventData and isContainsExtEventData strip it
     * before matching, so "ext.StartTime" is looked up as "StartTime".
     */
    public static final String START_EXT_KEY = "ext.";

    protected SearchDataModelMeta meta = null;
    /**
     * -1 means unset: getExtEventData0 turns -1 into null, and getTime falls back to startTime
     * while time is -1.
     */
    protected long startTime = -1, endTime = -1, time = -1;
    protected int eventsCount = 0;
    protected GridValueWrapper linkWrapper;
    
    /**
     * Read once from configuration when the class loads, defaulting to true; when false,
     * getValueByFullyQualifiedColumnName returns null without parsing the key.
     */
    protected static final Boolean FULLY_QUALIFIED_META_QUERY_ENABLED = Configuration.getInstance()
            .getPropertiesManager().getPropertyAsBoolean("complexQuery.event.fullyQualifiedMetaQuery.enabled", true);
    protected GroupRepresentative groupRepresentative = null;

    public SearchDataModelEvent()
    {

    }

    /**
     * Same as getDataByMeta(metaQuery, true, null): or-alternatives are tried and no handler
     * transforms the result.
     */
    public Object getDataByMeta(SearchDataMetaQuery metaQuery)
    {
        return getDataByMeta(metaQuery, true);
    }

    /**
     * Same as isContainsMeta(metaQuery, true), so the query's or-alternatives are also checked.
     */
    public boolean isContainsMeta(SearchDataMetaQuery metaQuery)
    {
        return isContainsMeta(metaQuery, true);
    }

    public Object getDataByMeta(SearchDataMetaQuery metaQuery, boolean includeOr)
    {
        return getDataByMeta(metaQuery, includeOr, null);
    }

    /**
     * A null query gives null. An and-query is split and each part resolved recursively with the
     * same includeOr and handler; any other query goes through getLogicDataBySimpleMeta, and only
     * if that yields null are the or-queries tried in order, the first non-null winning. For an
     * and-query the query's own or-queries are never consulted.
     */
    public Object getDataByMeta(SearchDataMetaQuery metaQuery, boolean includeOr, SearchDataQueryHandler handler)
    {
        if (metaQuery == null)
        {
            return null;
        }
        if (metaQuery.getAndMetaQueries() != null)
        {
            SearchDataMetaQuery[] andMetaQueries = metaQuery.getAndMetaQueries();
            Object obj;
            StringBuffer buffer = null;
            for (int i = 0; i < andMetaQueries.length; i++)
            {
                obj = getDataByMeta(andMetaQueries[i], includeOr, handler);
                if (obj != null)
                {
                    if (buffer == null)
                    {
                        buffer = new StringBuffer();
                    }
                    else
                    {
                        // The separator goes only between found values, so parts giving "a", null
                        // and "c" produce "a#c" rather than "a##c"; if every part is null the
                        // result is null, not an empty string.
                        buffer.append("#");
                    }
                    buffer.append(obj.toString());
                }
            }
            return buffer == null ? null : buffer.toString();
        }
        Object result = getLogicDataBySimpleMeta(metaQuery, handler);
        if (result == null && includeOr)
        {
            // Or-alternatives are resolved with getLogicDataBySimpleMeta, not getDataByMeta, so an
            // or-query's own or-queries are not followed.
            SearchDataMetaQuery[] orMetaQueries = metaQuery.getOrMetaQueries();
            for (int i = 0; orMetaQueries != null && i < orMetaQueries.length; i++)
            {
                result = getLogicDataBySimpleMeta(orMetaQueries[i], handler);
                if (result != null)
                {
                    return result;
                }
            }
            return result;
        }
        else
        {
            return result;
        }
    }

    /**
     * Unlike getDataByMeta, an and-query is not split here; isContainsLogicDataBySimpleMeta treats
     * it as present when any one part is present. A null query is false.
     */
    public boolean isContainsMeta(SearchDataMetaQuery metaQuery, boolean includeOr)
    {
        if (metaQuery == null)
        {
            return false;
        }
        boolean result = isContainsLogicDataBySimpleMeta(metaQuery);
        if (!result && includeOr)
        {
            SearchDataMetaQuery[] orMetaQueries = metaQuery.getOrMetaQueries();
            for (int i = 0; orMetaQueries != null && i < orMetaQueries.length; i++)
            {
                result = isContainsLogicDataBySimpleMeta(orMetaQueries[i]);
                if (result)
                {
                    return result;
                }
            }
            return result;
        }
        else
        {
            return result;
        }
    }

    /**
     * For an and-query the values keep their positions, with null for parts that found nothing,
     * and the whole array goes to the handler. Without a handler the array itself is returned.
     */
    public Object getLogicDataBySimpleMeta(SearchDataMetaQuery metaQuery, SearchDataQueryHandler handler)
    {
        Object result = null;
        if (metaQuery.getAndMetaQueries() != null)
        {
            SearchDataMetaQuery[] andMetaQueries = metaQuery.getAndMetaQueries();
            Object[] data = new Object[andMetaQueries.length];
            Object obj;
            boolean foundData = false;
            for (int i = 0; i < andMetaQueries.length; i++)
            {
                // Each part is read through getDataBySimpleMeta directly, so and- or or-queries
                // nested inside a part are not expanded. Parts giving null and "x" produce the
                // array [null, "x"].
                obj = getDataBySimpleMeta(andMetaQueries[i]);
                if (obj != null)
                {
                    foundData = true;
                    data[i] = obj;
                }
            }
            // The handler runs only when at least one part found a value; an all-null and-query
            // returns null without calling it.
            if (foundData)
            {
                result = handler != null ? handler.transformData(data) : data;
            }
            else
            {
                result = null;
            }
        }
        else
        {
            result = getDataBySimpleMeta(metaQuery);
            // A null result never reaches the handler.
            if (result != null && handler != null)
            {
                result = handler.transformData(result);
            }
        }
        return result;
    }

    /**
     * Any-match: the loop stops at the first part reporting true, and an and-query with an empty
     * array gives false.
     */
    public boolean isContainsLogicDataBySimpleMeta(SearchDataMetaQuery metaQuery)
    {
        boolean result = false;
        if (metaQuery.getAndMetaQueries() != null)
        {
            SearchDataMetaQuery[] andMetaQueries = metaQuery.getAndMetaQueries();

            for (int i = 0; !result && i < andMetaQueries.length; i++)
            {
                result = isContainsDataBySimpleMeta(andMetaQueries[i]);
            }
        }
        else
        {
            result = isContainsDataBySimpleMeta(metaQuery);
        }
        return result;
    }

    /**
     * Base lookup finds nothing, so every query resolves to null unless a subclass overrides this.
     */
    public Object getDataBySimpleMeta(SearchDataMetaQuery metaQuery)
    {
        return null;
    }

    /**
     * Base answer is true for any query, so isContainsMeta is true for every non-null query unless
     * this is overridden.
     */
    public boolean isContainsDataBySimpleMeta(SearchDataMetaQuery metaQuery)
    {
        // the checking should be done by derived classes
        return true;
    }

    /**
     * The meta argument is not used here; the call goes straight to the single-argument form.
     */
    public Object getExtEventData(String key, SearchDataModelMeta meta)
    {
        return getExtEventData(key);
    }

    /**
     * Null keys and keys without the "ext." prefix give null; the remainder after the prefix is
     * matched case-insensitively in getExtEventData0.
     */
    public Object getExtEventData(String key)
    {
        if (key != null && key.startsWith(START_EXT_KEY))
        {
            String extKey = key.substring(START_EXT_KEY.length());
            return getExtEventData0(extKey);
        }       
        return null;
    }

    public boolean isContainsExtEventData(String key)
    {
        if (key != null && key.startsWith(START_EXT_KEY))
        {
            String extKey = key.substring(START_EXT_KEY.length());
            return isContainsExtEventData0(extKey);
        }
        return false;
    }

    /**
     * Names match case-insensitively, and an unset value of -1 becomes null. Time and DistTime
     * both use getTime, so they return the start time while time is unset. TimeDiff with start
     * 1000 and end 4000 gives 3000; with only one of the two set it gives 0, and with neither it
     * gives null.
     */
    protected Object getExtEventData0(String extKey)
    {
        if (extKey.equalsIgnoreCase("StartTime"))
        {
            return getStartTime() == -1 ? null : getStartTime();
        }
        else
            if (extKey.equalsIgnoreCase("EndTime"))
            {
                return getEndTime() == -1 ? null : getEndTime();
            }
            else
                if (extKey.equalsIgnoreCase("Time") || extKey.equalsIgnoreCase("DistTime"))
                {
                    return getTime() == -1 ? null : getTime();
                }
                else
                    if (extKey.equalsIgnoreCase("EventsCount"))
                    {
                        return getEventsCount() == -1 ? null : getEventsCount();
                    }
                    else
                        if (extKey.equalsIgnoreCase("TimeDiff"))
                        {
                            return (getStartTime() == -1 && getEndTime() == -1) ? null
                                    : ((getStartTime() == -1 || getEndTime() == -1) ? 0L : (getEndTime() - getStartTime()));
                        }
                        // With no merged data this returns an empty string rather than null, so
                        // the key still counts as having a value.
                        if (extKey.equalsIgnoreCase("mergeData") || extKey.equalsIgnoreCase("extraData"))
                        {
                            SearchResultEventMergedData mergedData = getMergedData();
                            return  (mergedData == null) ? "" : mergedData.getData();
                        }
        return null;
    }

    /**
     * Reports whether a name is one getExtEventData0 understands, regardless of whether its value
     * is set: StartTime is true even while startTime is -1.
     */
    public boolean isContainsExtEventData0(String extKey)
    {
        if (extKey.equalsIgnoreCase("StartTime"))
        {
            return true;
        }
        else
            if (extKey.equalsIgnoreCase("EndTime"))
            {
                return true;
            }
            else
                if (extKey.equalsIgnoreCase("Time"))
                {
                    return true;
                }
                else
                    if (extKey.equalsIgnoreCase("EventsCount"))
                    {
                        return true;
                    }
                    else
                        if (extKey.equalsIgnoreCase("TimeDiff"))
                        {
                            return true;
                        }
                        else
                            if (extKey.equalsIgnoreCase("DistTime"))
                            {
                                return true;
                            }
                            if (extKey.equalsIgnoreCase("mergeData")|| extKey.equalsIgnoreCase("extraData"))
                            {
                                return true;
                            }
        return false;
    }

    /**
     * Example: for "a.b.col" the type is "a", the wanted value "b" and the column "col"; "col" is
     * returned through getDataByMeta only if the normalized "a" ext value contains "b". A key with
     * fewer than two dots, or nothing after the second dot, gives null.
     */
    protected Object getValueByFullyQualifiedColumnName(String key, SearchDataModelMeta currMeta)
    {
        if (!FULLY_QUALIFIED_META_QUERY_ENABLED)
        {
            return null;
        }  
        // The key has the form <extType>.<wantedValue>.<column>: the column value is returned only
        // if the event's ext value (a collection or a comma separated list) contains the wanted value
        int indexOfFirstDot = key.indexOf('.');
        if (indexOfFirstDot > -1)
        {
            int indexOfSecondDot = key.indexOf('.', indexOfFirstDot + 1);
            if (indexOfSecondDot > -1 && key.length() > (indexOfSecondDot + 1))
            {
                String extType = key.substring(0, indexOfFirstDot);
                String extWantedValue = key.substring(indexOfFirstDot + 1, indexOfSecondDot);
                // The type is mapped to an ext key by SearchComputationColumnInfo; an empty
                // mapping stops the lookup with null.
                String extQuery = SearchComputationColumnInfo.getNormalizedExtKey(extType);
                if (StringUtils.isNotEmpty(extQuery))
                {
                    Object extValue = getExtEventData(extQuery, currMeta);
                    if (extValue != null)
                    {
                        if (extValue instanceof Collection<?>)
                        {
                            if (((Collection<?>) extValue).contains(extWantedValue))
                            {
                                // Everything after the second dot becomes the column name, so the
                                // column part may itself contain dots.
                                return getDataByMeta(new SearchDataMetaQuery(key.substring(indexOfSecondDot + 1)));
                            }
                        }
                        else
                        {
                            // Items are split on commas without trimming, so the value "x, b" does
                            // not match the wanted value "b" because of the leading space.
                            String[] extValues = extValue.toString().split(",");
                            for (String oneExtValue : extValues)
                            {
                                if (extWantedValue.equals(oneExtValue))
                                {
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

    public SearchDataModelMeta getMeta()
    {
        return meta;
    }

    public void setMeta(SearchDataModelMeta meta)
    {        
        this.meta = meta;
    }

    /**
     * Falls back to startTime while time is still -1, so both unset gives -1.
     */
    public long getTime()
    {
        return (time == -1) ? startTime : time ;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    /**
     * Without a key column the key joins the values of all non-function columns with "_", read
     * through getDataBySimpleMeta. A separator is added only once the buffer is non-empty: values
     * "a", null and "c" give "a__c", while null, "b" gives just "b".
     */
    public String getEventKey()
    {
        SearchDataMetaColumnInfo col = meta.getKeyColumn();
        if (col == null)
        {
            SearchDataMetaColumnInfo[] cols = meta.getColumns();
            if (cols != null)
            {
                StringBuffer buffer = new StringBuffer();
                SearchDataMetaQuery metaQuery;
                Object obj;
                for (int i = 0; i < cols.length; i++)
                {
                	SearchDataMetaColumnInfo searchDataMetaColumnInfo = cols[i];
                	if(searchDataMetaColumnInfo.isFunctionColumn()) continue;
					metaQuery = searchDataMetaColumnInfo.getMetaQuery();
					obj = getDataBySimpleMeta(metaQuery);
					if(buffer.length() > 0)
					{
						buffer.append("_");
					}
					if(obj != null)
					{
						buffer.append(obj);						
					}
				}
				return  buffer.toString();
            }
        }
        return null;
    }

    /**
     * This method can be used to adjust timestamp of the event to the proper timezone
     */
    public void adjustToTimeZone(TimeZone requestTimeZone, TimeZone currentTimeZone, Calendar cal, 
            boolean setToServerTimezone)
    {
        // nothing here, let's the derived classes do it
    }

    /**
     * When either zone is given, the offset DateUtil.getTimeDiff reports for the two zones at that
     * timestamp is subtracted when moving to the server zone and added otherwise; with both zones
     * null the timestamp is returned unchanged.
     */
    protected long adjustTimestampToTimeZone(TimeZone requestTimeZone, TimeZone currentTimeZone,
            long timestamp, Calendar cal, boolean setToServerTimezone)
    {
        if (requestTimeZone != null ||
            currentTimeZone != null)
        {
            if (setToServerTimezone)
            {
                timestamp -= DateUtil.getTimeDiff(requestTimeZone, currentTimeZone, timestamp);
            }
            else
            {
                timestamp += DateUtil.getTimeDiff(requestTimeZone, currentTimeZone, timestamp);
            }
        }
        return timestamp;
    }    

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public long getEndTime()
    {
        return endTime;
    }

    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }

    public int getEventsCount()
    {
        return eventsCount;
    }

    /**
     * A negative count is stored as Integer.MAX_VALUE, so -5 becomes 2147483647 and the setter
     * never leaves the count negative.
     */
    public void setEventsCount(int eventsCount)
    {
        this.eventsCount = eventsCount;
        if (this.eventsCount < 0)
        {
            this.eventsCount = Integer.MAX_VALUE;
        }
    }

    public GridValueWrapper getLinkWrapper()
    {
        return linkWrapper;
    }

    public void setLinkWrapper(GridValueWrapper linkWrapper)
    {
        this.linkWrapper = linkWrapper;
    }

    /**
     * Object.clone copies fields shallowly, so the copy shares meta, linkWrapper and
     * groupRepresentative with this event.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
    
    public Object[] getAllColumnsData()
    {
        if (meta != null)
        {
            return getAllColumnsData(meta);
        }
        return null;
    }
    
    /**
     * Positions match meta.getColumns(); each entry comes from getDataByMeta, so or-alternatives
     * apply and an unresolved column leaves null in its slot.
     */
    protected Object[] getAllColumnsData(SearchDataModelMeta  meta)
    {
        if (meta != null)
        {
            SearchDataMetaColumnInfo[] cols = meta.getColumns();
            if (cols != null)
            {
                Object[] data = new Object[cols.length];
                for (int i = 0; i < data.length; i++)
                {
                    data[i] = getDataByMeta(cols[i].getMetaQuery());
                }
                return data;
            }
        }        
        return null;
    }
    
    public SearchDataMetaColumnInfo[] getCurrentMetaColumns()
    {
        return meta == null ? null : meta.getColumns();
    }
    
    public GroupRepresentative getGroupRepresentative()
    {
        return groupRepresentative;
    }

    public void setGroupRepresentative(GroupRepresentative groupRepresentative)
    {
        this.groupRepresentative = groupRepresentative;
    }
    
    /**
     * Unset times of -1 print as one millisecond before the epoch.
     */
    @Override
    public String toString()
    {
        return "start time :"+Instant.ofEpochMilli(getStartTime())+", end time : "+Instant.ofEpochMilli(getEndTime());
    }

    /**
     * Base has no merged data, which makes the mergeData and extraData ext keys give an empty
     * string.
     */
    public SearchResultEventMergedData getMergedData()
    {
        return null;
    }
}
