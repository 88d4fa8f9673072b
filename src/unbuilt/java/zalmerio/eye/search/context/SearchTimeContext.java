package zalmerio.eye.search.context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.search.SearchContext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ui.FixedIntervalMenuItem;
import zalmerio.eye.util.ui.FixedIntervalsMenu;

/**
 * Context that holds the search time range
 *
 *
 */
public class SearchTimeContext implements Cloneable {
    /**
     * class logger
     */
    protected static final Logger log = Logger.getLogger(SearchContext.class);
    /**
     * Rounding granularity in milliseconds for fixed intervals, 300000 (five minutes) by default;
     * read from configuration per instance.
     */
    public final long MS_TO_ROUND = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerio.eye.search.msToRound", 300000);

    /**
     * fixed intervals menu object
     */
    protected FixedIntervalsMenu fixedIntervalsMenu = null;
    /**
     * selected fixed interval
     */
    protected String fixedInterval;
    /**
     * selected fixed interval index
     */
    protected int fixedIntervalIndex = -1;
    /**
     * keeps the last fixed interval string when clicking on ui refrsh button (which reset fixedInterval to null)
     */
    protected String fixedIntervalForCacheSearch = null;
    /**
     * time range filter
     */
    protected DateFilter timeFilter;
    /**
     * start time in milliseconds
     */
    protected long startTime = 0;
    /**
     * end time in milliseconds
     */
    protected long endTime = 0;
    /**
     * Time steps for data processing
     */
    protected long dataSteps = 0;
    /**
     * Time steps for graph display
     */
    protected long uiSteps = 0;
    /**
     * indicates if we have to validate cache hit times before returning cache hit, if we skip cache times validation we might display cache which is outside our search interval
     */
    protected boolean validateCacheTimes = false;

    protected UserContext userContext;

    /**
     * List of date filter objects that holds the previous results on the zoom in graph
     */
    protected List zoomInDateFilters = new LinkedList();

    public SearchTimeContext() {
        // Each instance gets its own menu with the rounding set, so user changes to one context's
        // menu do not leak into another.
        initFixedIntervalMenu();
    }

    private void initFixedIntervalMenu() {
        FixedIntervalsMenu menu = DateUtil.getSearchFixedIntervalsMenu();
        menu.setMsToRound(MS_TO_ROUND);
        this.fixedIntervalsMenu = menu;
    }

    public SearchTimeContext(SearchTimeContext other) {
        // This constructor never calls initFixedIntervalMenu; it takes the other context's menu
        // instance, so both share one menu object.
        this.updateFromSearchTimeContext(other, true);
    }

    public void updateFromSearchTimeContext(SearchTimeContext other, boolean keepZoomInData) {
        DateFilter dateFilter = null;

        // init time filter
        DateFilter otherFilter = other.getTimeFilter();
        if (otherFilter != null) {
            // Copies the filter field by field instead of sharing it, so zooming here cannot move
            // the other context's range.
            dateFilter = new DateFilter();
            dateFilter.setMinDate(otherFilter.getMinDate());
            dateFilter.setMaxDate(otherFilter.getMaxDate());
            dateFilter.setRoundMilliseconds(otherFilter.getRoundMilliseconds());
            // Max date is kept exactly as given, not floored.
            dateFilter.setFloorMaxDate(false);
            dateFilter.updateMinTime();
        }
        // Setting the filter recomputes start, end and steps from it; the explicit copies just
        // below then overwrite them with the other context's values.
        this.setTimeFilter(dateFilter);

        // init time
        this.setStartTime(other.getStartTime());
        this.setEndTime(other.getEndTime());

        this.setDataSteps(other.getDataSteps());
        this.setUISteps(other.getUISteps());

        // fixed interval menu
        this.setFixedIntervalsMenu(other.getFixedIntervalsMenu());
        // Only the interval selection is copied; the time filter is not recomputed, keeping the
        // copied range instead of a fresh "now"-based one.
        this.setFixedInterval(other.getFixedInterval(), false, false);

        // zoom in display date filters
        if (keepZoomInData) {
            List zoomInDateFilters = other.getZoomInDateFilters();
            if (zoomInDateFilters != null) {
                List tmp = new ArrayList();
                for (int i = 0; i < zoomInDateFilters.size(); i++) {
                    dateFilter = (DateFilter) zoomInDateFilters.get(i);
                    // Null entries are kept as null so positions in the zoom stack stay aligned.
                    if (dateFilter == null) {
                        tmp.add(dateFilter);
                    } else {
                        tmp.add(dateFilter.clone());
                    }
                }
                zoomInDateFilters = tmp;
            }
            this.setZoomInDateFilters(zoomInDateFilters);
        } else {
            // Without zoom data the stack starts empty, never null.
            this.setZoomInDateFilters(new LinkedList());
        }
    }

    /**
     * Resets the search context
     */
    public void reset() {
        // reset fixed interval menu (to aviod keeping the time filter)
        // in case the menu was modified by user for this context
        initFixedIntervalMenu();
        // remove the time filter
        this.timeFilter = null;
        // clean times (clean old times)
        this.startTime = 0;
        this.endTime = 0;
        // clean steps
        this.dataSteps = 0;
        this.uiSteps = 0;
        // zoom in list
        this.zoomInDateFilters = new LinkedList();
    }

    /**
     * Gets the fixed intervals menu
     *
     * @return the fixed intervals menu
     */
    public FixedIntervalsMenu getFixedIntervalsMenu() {
        return this.fixedIntervalsMenu;
    }

    /**
     * Sets the fixed intervals menu
     *
     * @param fixedIntervalsMenu the fixed intervals menu to set
     */
    public void setFixedIntervalsMenu(FixedIntervalsMenu fixedIntervalsMenu) {
        this.fixedIntervalsMenu = fixedIntervalsMenu;
    }

    /**
     * Gets the fixed interval id by index
     *
     * @param index The index of the id to return
     *
     * @return the fixed interval id by index
     */
    public String getFixedIntervalByIndex(int index) {
        return this.fixedIntervalsMenu.getFixedIntervalByIndex(index);
    }

    /**
     * Gets the fixed interval name
     *
     * @return The fixed interval name
     */
    public String getFixedIntervalName() {
        if (this.fixedIntervalsMenu != null) {
            return this.fixedIntervalsMenu.getFixedIntervalName(this.fixedInterval);
        }
        return null;
    }

    /**
     * Gets the fixed interval value
     *
     * @return The fixed interval value ("live" for live option)
     */
    public String getFixedIntervalValue() {
        if (this.fixedIntervalsMenu != null) {
            return this.fixedIntervalsMenu.getFixedIntervalValue(this.fixedInterval);
        }
        return null;
    }

    /**
     * Gets the fixed interval
     *
     * @return The fixed interval ("live" for live)
     */
    public String getFixedInterval() {
        return this.fixedInterval;
    }

    /**
     * Sets the fixedInterval
     *
     * @param fixedInterval The fixedInterval ("live" for live)
     */
    public void setFixedInterval(String fixedInterval, boolean roundMinTimeToZero) {
        this.setFixedInterval(fixedInterval, roundMinTimeToZero, true);
    }

    /**
     * Sets the fixedInterval
     *
     * @param fixedInterval        The fixedInterval ("live" for live)
     * @param roundMinTimeToZero   true to round the min time
     * @param updateTimeFilter     true to update time filter
     */
    public void setFixedInterval(String fixedInterval, boolean roundMinTimeToZero, boolean updateTimeFilter) {

        // get fixed interval index
        int tmpIndex = this.fixedIntervalsMenu.getFixedIntervalIndex(fixedInterval);
        // An interval unknown to the menu falls back to index 0 and logs, so fixedInterval is
        // never left pointing outside the menu.
        if (tmpIndex == -1) {
            // unknown interval, fall back to the first one
            tmpIndex = 0;
            String tmpFixedInterval = this.fixedIntervalsMenu.getFixedIntervalByIndex(tmpIndex);
            log.error("Failed to set fixed intrerval to " + fixedInterval + ", setting fixed interval to " + tmpFixedInterval + " instead, menu=" + this.fixedIntervalsMenu);
            fixedInterval = tmpFixedInterval;
        }

        // update time filter
        this.fixedInterval = fixedInterval;
        this.fixedIntervalIndex = tmpIndex;
        // "custom" has no menu-defined range, so the current filter is kept as is.
        if (updateTimeFilter && !fixedInterval.equals("custom")) {
            this.updateTimeFilterByFixedInterval(roundMinTimeToZero);
        }
    }

    private void updateTimeFilterByFixedInterval(boolean roundMinTimeToZero) {
        // get the fixed interval menu item
        FixedIntervalMenuItem fixedIntervalMenuItem = this.fixedIntervalsMenu.getFixedIntervalMenuItemByIndex(this.fixedIntervalIndex);
        if (fixedIntervalMenuItem == null) {
            return;
        }

        // check if we deal with all data option
        if (fixedIntervalMenuItem.getId().equals("allData")) {
            // "allData" clears the filter, which also zeroes start, end and both step values.
            this.setTimeFilter(null);
            return;
        }
        // switch to live interval menu item if needed
        if (fixedIntervalMenuItem.getId().equals("live")) {
            // "live" is resolved through a separate menu item that supplies its actual time range.
            fixedIntervalMenuItem = DateUtil.getSearchLiveFixedIntervalMenuItem();
        }

        // get a calendar that adjust the time zone (if configured for user context)
        Calendar calendar = DateUtil.getCalendarByUserContext(this.userContext, null);

        // update the time filter
        DateFilter dateFilter = DateUtil.getFixedIntervalDateFilter(calendar, fixedIntervalMenuItem, roundMinTimeToZero, MS_TO_ROUND);
        if (dateFilter != null) {
            Date newMinDate = dateFilter.getMinDate();
            Date newMaxDate = dateFilter.getMaxDate();
            // evenIfNull is true so a range is created even when no filter existed yet.
            this.updateTimeFilter(newMinDate, newMaxDate, true);
        } else {
            log.error("Failed to get time range for " + this.fixedIntervalsMenu);
        }
    }

    /**
     * Checks if we can zoom in the calendar
     *
     * @return true if we can zoom in, false otherwise
     */
    public boolean allowZoomInCalendar() {
        // if uiSteps > 10000 we can zoom in
        return (this.uiSteps > 10000);
    }

    /**
     * Zooms in the calendar
     */
    public void zoomInCalendar() {
        // get time range
        long startTime = this.getStartTime();
        long endTime = this.getEndTime();

        // calculate new time range
        long delta = ((endTime - startTime) / 4);
        long startTimeDelta = delta;
        long endTimeDelta = (delta * -1);
        // update time filter
        this.updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta);
    }

    /**
     * Checks if we can zoom out the calender
     *
     * @return true if we can zoom out, false otherwise
     */
    public boolean allowZoomOutCalendar() {
        return true;
    }

    /**
     * Zooms out the calendar
     */
    public void zoomOutCalendar() {
        // get time range
        long startTime = this.getStartTime();
        long endTime = this.getEndTime();

        // calculate new time range
        long delta = ((endTime - startTime) / 2);
        long startTimeDelta = (delta * -1);
        long endTimeDelta = delta;
        // update time filter
        this.updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta);
    }

    /**
     * Gets the timeFilter
     *
     * @return The timeFilter
     */
    public DateFilter getTimeFilter() {
        return this.timeFilter;
    }

    /**
     * Sets the timeFilter
     *
     * @param timeFilter The timeFilter to set
     */
    public void setTimeFilter(DateFilter timeFilter) {
        this.timeFilter = timeFilter;
        // Without a filter, times and steps are reset to 0, which other code reads as "no range".
        if (timeFilter == null) {
            this.setStartTime(0);
            this.setEndTime(0);
            this.setDataSteps(0);
            this.setUISteps(0);
        } else {
            this.updateByTimeFilter();
        }
    }

    public void updateTimeFilter(String dateFormat, String minDateStr, String maxDateStr) {
        this.updateTimeFilter(dateFormat, minDateStr, maxDateStr, false);
    }


    /**
     * Updates the time filter
     *
     * @param startTime   The start time to set
     * @param endTime     The end time to set
     * @param evenIfNull  even if time filter is null, create it and update it
     */
    public void updateTimeFilter(long startTime, long endTime, boolean evenIfNull) {
        try {
            String timeZoneId = this.getTimeZoneId();
            // Shifts the given times by the user's time zone offset before building the filter;
            // without a user context the times are used as given.
            if(timeZoneId != null) {
            		// adjust the time range to the user's time zone
            		TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
	            if (timeZone != null) {
	            		startTime = startTime - DateUtil.getTimeDiff(timeZone, startTime);
	            		endTime = endTime - DateUtil.getTimeDiff(timeZone, endTime);
	            }
            }
				long startTimeDelta = 0;
				long endTimeDelta = 0;
				// Any exception here is swallowed silently and the filter is left unchanged.
				this.updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta, evenIfNull);
        } catch (Exception ex) {
        }
    }


    /**
     * Updates the time filter
     *
     * @param dateFormat   The format in which the dates are represented
     * @param minDateStr   The minimum date in display format
     * @param maxDateStr   The maximum date in display format
     * @param evenIfNull   even if time filter is null, create it and update it
     */
    public void updateTimeFilter(String dateFormat, String minDateStr, String maxDateStr, boolean evenIfNull) {
        // get dates
        try {
            // parse dates
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            // Both strings must match dateFormat; a parse failure is logged and the filter is left
            // unchanged.
            Date newMinDate = sdf.parse(minDateStr);
            Date newMaxDate = sdf.parse(maxDateStr);

            // update dates
            long startTime = newMinDate.getTime();
            long endTime = newMaxDate.getTime();
            this.updateTimeFilter(startTime, endTime, evenIfNull);

        } catch (Exception e) {
            log.error("Failed to update search time filter, dateFormat=" + dateFormat + ", minDateStr=" + minDateStr + ", maxDateStr=" + maxDateStr, e);
        }
    }

    /**
     * Zooms in the search graph
     *
     * @param startTimeStr The start time string (in gmt) to set if not null
     * @param endTimeStr   The end time string (in gmt) to set if not null
     */
    public void zoomInGraph(String startTimeStr, String endTimeStr, long uiSteps) {
        this.zoomInGraph(startTimeStr, endTimeStr, uiSteps, false);
    }


    /**
     * Zooms in the search graph
     *
     * @param startTimeStr The start time string (in gmt) to set if not null
     * @param endTimeStr   The end time string (in gmt) to set if not null
     * @param evenIfNull   even if time filter is null, create it and update it
     */
    public void zoomInGraph(String startTimeStr, String endTimeStr, long uiSteps, boolean evenIfNull) {
        try {
            // Inputs are epoch-millisecond strings; a non-numeric value throws, is logged, and
            // leaves the range as it was.
            long startTime = Long.parseLong(startTimeStr);
            long endTime = Long.parseLong(endTimeStr);
            String timeZoneId = this.getTimeZoneId();
            if(timeZoneId != null) {
                TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
                if(timeZone != null) {
                    startTime = startTime - DateUtil.getTimeDiff(timeZone, startTime);
                    endTime = endTime - DateUtil.getTimeDiff(timeZone, endTime);
                }
            }
            long startTimeDelta = 0;
            long endTimeDelta = 0;
            
            Calendar calendar = Calendar.getInstance();
            
            // Converts from GMT with the default calendar after the user time zone shift; this
            // order matters for the resulting range.
            startTime = DateUtil.adjustTimestampFromGMT(calendar, startTime);
            endTime = DateUtil.adjustTimestampFromGMT(calendar, endTime);
            
            // align the times to the ui steps (current steps when -1 is given)
            
            if(uiSteps == -1) {
            		uiSteps = this.uiSteps;
            }
            
            if(uiSteps > 0) {
            		// Widens the range outward to whole ui steps so the zoomed range matches graph
            		// buckets.
            		startTime = DateUtil.getStartTimeByStep(startTime, uiSteps, calendar);
            		endTime = DateUtil.getEndTimeByStep(endTime, uiSteps, calendar, false);
            }
            
            this.updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta, evenIfNull);
        } catch (Exception e) {
            log.error("Failed to zoom in search graph, startTimeStr=" + startTimeStr + ", endTimeStr=" + endTimeStr, e);
        }
    }


    /**
     * Moves the graph to the previous time range
     */
    public void previousGraphTime() {
        // get time range
        long startTime = this.getStartTime();
        long endTime = this.getEndTime();

        // calc the steps between start and end time
        long steps = DateUtil.getSteps(startTime, endTime);
        // update time filter
        long startTimeDelta = steps * -1, endTimeDelta = steps * -1;
        this.updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta);
    }

    /**
     * Moves the graph to the next time range
     */
    public void nextGraphTime() {
        // get time range
        long startTime = this.getStartTime();
        long endTime = this.getEndTime();

        // calc the steps between start and end time
        long steps = DateUtil.getSteps(startTime, endTime);
        // update time filter
        long startTimeDelta = steps, endTimeDelta = steps;
        this.updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta);
    }

    private void updateTimeFilter(long startTime, long startTimeDelta, long endTime, long endTimeDelta) {
        this.updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta, false);
    }

    private void updateTimeFilter(long startTime, long startTimeDelta, long endTime, long endTimeDelta, boolean evenIfNull) {
        try {
            // create the dates
            Date newMinDate = new Date(startTime + startTimeDelta);
            Date newMaxDate = new Date(endTime + endTimeDelta);
            this.updateTimeFilter(newMinDate, newMaxDate, evenIfNull);
            // set the interval to custom
            this.setFixedInterval("custom", false);
        } catch (Exception e) {
            log.error("Failed to update time filter", e);
        }
    }

    /**
     * Updates the time filter
     *
     * @param newMinDate The new min date
     * @param newMaxDate The new max date
     * @param evenIfNull even if time filter is null, create it and update it
     */
    public void updateTimeFilter(Date newMinDate, Date newMaxDate, boolean evenIfNull) {
        // Without evenIfNull and with no existing filter, the call does nothing.
        if (this.timeFilter == null && evenIfNull) {
            this.timeFilter = new DateFilter();
            this.timeFilter.setFloorMaxDate(false);
        }
        if (this.timeFilter != null) {
            this.timeFilter.setMinDate(newMinDate);
            this.timeFilter.setMaxDate(newMaxDate);
            // Runs after both dates are set so the filter's derived min time matches the new
            // range.
            this.timeFilter.updateMinTime();
            this.updateByTimeFilter();
        }
    }

    private void updateByTimeFilter() {
        // init times
        long startTime = this.timeFilter.getMinDate() == null ? 0 : this.timeFilter.getMinDate().getTime();
        this.setStartTime(startTime);
        long endTime = this.timeFilter.getMaxDate() == null ? 0 : this.timeFilter.getMaxDate().getTime();
        this.setEndTime(endTime);
        // init data steps
        long dataSteps = DateUtil.getDataSteps(startTime, endTime);
        this.setDataSteps(dataSteps);
        // init ui steps
        long uiSteps = DateUtil.getSteps(startTime, endTime, dataSteps, -1, 30);
        this.setUISteps(uiSteps);
    }

    /**
     * Gets the startTime
     *
     * @return The startTime
     */
    public long getStartTime() {
        return this.startTime;
    }

    /**
     * Sets the startTime
     *
     * @param startTime The startTime to set
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Gets the endTime
     *
     * @return The endTime
     */
    public long getEndTime() {
        return this.endTime;
    }

    /**
     * Sets the endTime
     *
     * @param endTime The endTime to set
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Gets the dataSteps
     *
     * @return The dataSteps setting
     */
    public long getDataSteps() {
        return this.dataSteps;
    }

    /**
     * Sets the dataSteps
     *
     * @param dataSteps The dataSteps to set
     */
    public void setDataSteps(long dataSteps) {
        this.dataSteps = dataSteps;
    }

    /**
     * Gets the uiSteps
     *
     * @return The uiSteps setting
     */
    public long getUISteps() {
        return this.uiSteps;
    }

    /**
     * Sets the uiSteps
     *
     * @param uiSteps The uiSteps to set
     */
    public void setUISteps(long uiSteps) {
        this.uiSteps = uiSteps;
    }


    /**
     * Gets the validateCacheTimes
     *
     * @return The validateCacheTimes setting
     */
    public boolean isValidateCacheTimes() {
        return this.validateCacheTimes;
    }

    /**
     * Sets the validateCacheTimes
     *
     * @param validateCacheTimes The validateCacheTimes to set
     */
    public void setValidateCacheTimes(boolean validateCacheTimes) {
        this.validateCacheTimes = validateCacheTimes;
    }

    /**
     * Gets the data filter objects list that holds the zoom in graph results
     *
     * @return The list of data filter objects
     */
    public List getZoomInDateFilters() {
        return this.zoomInDateFilters;
    }

    /**
     * Sets the data filter objects list that holds the zoom in graph results
     *
     * @param zoomInDateFilters The list of data filter objects
     */
    public void setZoomInDateFilters(List zoomInDateFilters) {
        this.zoomInDateFilters = zoomInDateFilters;
    }

    /**
     * Adds a date filter object to the zoom in list
     *
     * @param df The date filter to add
     */
    public void addZoomInDateFilter(DateFilter df) {
        this.zoomInDateFilters.add(df);
    }

    /**
     * Removes the last zoom in date filter (works as stack)
     *
     * @return Removed date or null if list is empty
     */
    public DateFilter removeLastZoomInDateFilter() {
        // The zoom list is used as a stack; an empty stack gives null instead of throwing.
        if (this.zoomInDateFilters.size() > 0) {
            return (DateFilter) this.zoomInDateFilters.remove(this.zoomInDateFilters.size() - 1);
        }
        return null;
    }

    /**
     * Gets the last zoom in date filter (works as stack)
     *
     * @return last date in the zoom in date list
     */
    public DateFilter getLastZoomInDateFilter() {
        if (this.zoomInDateFilters.size() > 0) {
            return (DateFilter) this.zoomInDateFilters.get(this.zoomInDateFilters.size() - 1);
        }
        return null;
    }

    /**
     * Reseting the Date Filters list
     */
    public void clearZoomInDateFilters() {
        // Recreates the list if it was set to null, so later add calls do not fail.
        if (this.zoomInDateFilters == null) {
            this.zoomInDateFilters = new LinkedList();
        } else {
            this.zoomInDateFilters.clear();
        }
    }

    /**
     * Gets if the selected interval is enabled for analytics
     *
     * @return true if the interval length is minimum 5 minutes (300000 milliseconds) or not positive
     */
    public boolean isAllowDisplayAnalyticsLayer() {
        // Allowed for spans of at least five minutes, and also when the span is zero or negative,
        // as with no range set.
        return (this.endTime - this.startTime >= 300000 || this.endTime - this.startTime <= 0);
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(new Date(this.startTime));
        buffer.append(" - ");
        buffer.append(new Date(this.endTime));
        return buffer.toString();
    }

    /**
     * Gets the fixedIntervalForCacheSearch
     *
     * @return The fixedIntervalForCacheSearch setting
     */
    public String getFixedIntervalForCacheSearch() {
        return this.fixedIntervalForCacheSearch;
    }

    /**
     * Sets the fixedIntervalForCacheSearch
     *
     * @param fixedIntervalForCacheSearch The fixedIntervalForCacheSearch to set
     */
    public void setFixedIntervalForCacheSearch(String fixedIntervalForCacheSearch) {
        this.fixedIntervalForCacheSearch = fixedIntervalForCacheSearch;
    }

    public Object clone() {
        SearchTimeContext result = null;
        try {
            result = (SearchTimeContext) super.clone();
            if (this.timeFilter != null) {
                result.timeFilter = (DateFilter) this.timeFilter.clone();
            }
            if (this.zoomInDateFilters != null) {
                // Deep-copies the zoom stack so undoing zoom in the clone does not change the
                // original.
                result.zoomInDateFilters = new LinkedList();
                for (int i = 0; i < this.zoomInDateFilters.size(); i++) {
                    result.zoomInDateFilters.add(this.zoomInDateFilters.get(i) == null ? null : ((DateFilter) this.zoomInDateFilters.get(i)).clone());
                }
            }
        } catch (CloneNotSupportedException e) {
            log.error("Failed to clone Search time context", e);
        }
        return result;
    }

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}
	
	public String getTimeZoneId() {
		// No user context means no zone adjustment anywhere in this class.
		if(this.userContext != null) {
			return this.userContext.getTimeZoneId();
		}
		return null;
	}
}
