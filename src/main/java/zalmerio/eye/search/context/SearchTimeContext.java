/*
 * Holds a search's time window: an optional date filter, its start and end in epoch milliseconds,
 * the data and UI step sizes derived from them, the chosen preset interval from a menu, and a
 * stack of zoom-in filters. Most range changes (presets, calendar and graph zoom, paging, parsed
 * date strings) end in updateTimeFilter(Date, Date, boolean), which writes the filter and then
 * recomputes the cached times and steps through updateByTimeFilter. Every non-preset change then
 * switches the interval to "custom". Time-zone shifts use the attached user context, so
 * setUserContext must come first for zone-adjusted input.
 */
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

public class SearchTimeContext implements Cloneable {

    protected static final Logger log = Logger.getLogger(SearchContext.class);

    /**
     * Rounding granularity in milliseconds, read from configuration with a default of 300000 (five
     * minutes); it is given both to the menu and to the preset range computation.
     */
    public final long MS_TO_ROUND = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerio.eye.search.msToRound", 300000L);

    protected FixedIntervalsMenu fixedIntervalsMenu = null;
    protected String fixedInterval;
    /**
     * Stays -1 until setFixedInterval resolves a name against the menu; preset refreshes look the
     * menu item up by this index, not by name.
     */
    protected int fixedIntervalIndex = -1;
    protected String fixedIntervalForCacheSearch = null;
    protected DateFilter timeFilter;
    /**
     * startTime, endTime, dataSteps and uiSteps are caches derived from timeFilter; they are all
     * zero whenever there is no filter.
     */
    protected long startTime = 0;
    protected long endTime = 0;
    protected long dataSteps = 0;
    protected long uiSteps = 0;
    protected boolean validateCacheTimes = false;
    protected UserContext userContext;

    /**
     * Used as a stack, with the most recent zoom filter last; it may hold null entries, which the
     * copy paths keep as null.
     */
    protected List zoomInDateFilters = new LinkedList();

    /**
     * Starts with a fresh menu but no selected interval, so fixedInterval stays null until
     * setFixedInterval is called.
     */
    public SearchTimeContext() {
        initFixedIntervalMenu();
    }

    private void initFixedIntervalMenu() {
        FixedIntervalsMenu menu = DateUtil.getSearchFixedIntervalsMenu();
        menu.setMsToRound(MS_TO_ROUND);
        fixedIntervalsMenu = menu;
    }

    /**
     * Unlike the default constructor this builds no menu of its own; it takes the other context's
     * menu through updateFromSearchTimeContext.
     */
    public SearchTimeContext(SearchTimeContext other) {
        updateFromSearchTimeContext(other, true);
    }

    /**
     * Copies the time state from another context: the filter is rebuilt as a new DateFilter with
     * floorMaxDate off, the zoom filters are cloned or dropped, while userContext and
     * validateCacheTimes are left as they are.
     */
    public void updateFromSearchTimeContext(SearchTimeContext other, boolean keepZoomInData) {
        DateFilter dateFilter = null;
        DateFilter otherFilter = other.getTimeFilter();
        if (otherFilter != null) {
            dateFilter = new DateFilter();
            dateFilter.setMinDate(otherFilter.getMinDate());
            dateFilter.setMaxDate(otherFilter.getMaxDate());
            dateFilter.setRoundMilliseconds(otherFilter.getRoundMilliseconds());
            dateFilter.setFloorMaxDate(false);
            dateFilter.updateMinTime();
        }
        setTimeFilter(dateFilter);
        // setTimeFilter has just derived times and steps from the copied filter; these four
        // setters then overwrite them with the other context's cached values.
        setStartTime(other.getStartTime());
        setEndTime(other.getEndTime());
        setDataSteps(other.getDataSteps());
        setUISteps(other.getUISteps());
        // Must run before setFixedInterval, which resolves the name in this menu; the menu object
        // is shared with the other context, not copied.
        setFixedIntervalsMenu(other.getFixedIntervalsMenu());
        // Passing false for updateTimeFilter keeps the copied range even when the interval is a
        // preset such as a relative one, instead of recomputing it from the current time.
        setFixedInterval(other.getFixedInterval(), false, false);
        if (keepZoomInData) {
            List zoomInDateFilters = other.getZoomInDateFilters();
            if (zoomInDateFilters != null) {
                List tmp = new ArrayList();
                for (int i = 0; i < zoomInDateFilters.size(); i++) {
                    dateFilter = (DateFilter) zoomInDateFilters.get(i);
                    if (dateFilter == null)
                        tmp.add(dateFilter);
                    else
                        tmp.add(dateFilter.clone());
                }
                zoomInDateFilters = tmp;
            }
            setZoomInDateFilters(zoomInDateFilters);
        } else {
            setZoomInDateFilters(new LinkedList());
        }
    }

    /**
     * Clears the range, steps and zoom stack and builds a new menu, but leaves fixedInterval,
     * fixedIntervalIndex, userContext and validateCacheTimes untouched.
     */
    public void reset() {
        initFixedIntervalMenu();
        timeFilter = null;
        startTime = 0;
        endTime = 0;
        dataSteps = 0;
        uiSteps = 0;
        zoomInDateFilters = new LinkedList();
    }

    public FixedIntervalsMenu getFixedIntervalsMenu() {
        return fixedIntervalsMenu;
    }

    public void setFixedIntervalsMenu(FixedIntervalsMenu fixedIntervalsMenu) {
        this.fixedIntervalsMenu = fixedIntervalsMenu;
    }

    public String getFixedIntervalByIndex(int index) {
        return fixedIntervalsMenu.getFixedIntervalByIndex(index);
    }

    public String getFixedIntervalName() {
        if (fixedIntervalsMenu != null)
            return fixedIntervalsMenu.getFixedIntervalName(fixedInterval);
        return null;
    }

    public String getFixedIntervalValue() {
        if (fixedIntervalsMenu != null)
            return fixedIntervalsMenu.getFixedIntervalValue(fixedInterval);
        return null;
    }

    public String getFixedInterval() {
        return fixedInterval;
    }

    public void setFixedInterval(String fixedInterval, boolean roundMinTimeToZero) {
        setFixedInterval(fixedInterval, roundMinTimeToZero, true);
    }

    public void setFixedInterval(String fixedInterval, boolean roundMinTimeToZero, boolean updateTimeFilter) {
        // A name not in the menu falls back to the first menu entry, with an error logged, so
        // fixedInterval and its index always point at a real item afterwards.
        int tmpIndex = fixedIntervalsMenu.getFixedIntervalIndex(fixedInterval);
        if (tmpIndex == -1) {
            tmpIndex = 0;
            String tmpFixedInterval = fixedIntervalsMenu.getFixedIntervalByIndex(tmpIndex);
            log.error("Failed to set fixed intrerval to " + fixedInterval + ", setting fixed interval to " + tmpFixedInterval + " instead, menu=" + fixedIntervalsMenu);
            fixedInterval = tmpFixedInterval;
        }
        this.fixedInterval = fixedInterval;
        this.fixedIntervalIndex = tmpIndex;

        // "custom" means the range was set explicitly, so nothing is recomputed; this is also why
        // the internal range updates can call setFixedInterval("custom", false) without looping.
        if (updateTimeFilter && !fixedInterval.equals("custom")) {
            updateTimeFilterByFixedInterval(roundMinTimeToZero);
        }
    }

    /**
     * "allData" removes the filter, which zeroes all cached times; "live" is replaced by
     * DateUtil's live item; any other preset is turned into a range using the user's calendar and
     * MS_TO_ROUND.
     */
    private void updateTimeFilterByFixedInterval(boolean roundMinTimeToZero) {
        FixedIntervalMenuItem fixedIntervalMenuItem = fixedIntervalsMenu.getFixedIntervalMenuItemByIndex(fixedIntervalIndex);
        if (fixedIntervalMenuItem == null)
            return;

        if (fixedIntervalMenuItem.getId().equals("allData")) {
            setTimeFilter(null);
        } else {
            if (fixedIntervalMenuItem.getId().equals("live")) {
                fixedIntervalMenuItem = DateUtil.getSearchLiveFixedIntervalMenuItem();
            }
            Calendar calendar = DateUtil.getCalendarByUserContext(userContext, null);
            DateFilter dateFilter = DateUtil.getFixedIntervalDateFilter(calendar, fixedIntervalMenuItem, roundMinTimeToZero, MS_TO_ROUND);

            if (dateFilter != null) {
                Date newMinDate = dateFilter.getMinDate();
                Date newMaxDate = dateFilter.getMaxDate();
                // evenIfNull is true so a filter is created when none exists; calling this
                // overload directly keeps the preset name instead of switching to "custom".
                updateTimeFilter(newMinDate, newMaxDate, true);
            } else {
                log.error("Failed to get time range for " + fixedIntervalsMenu);
            }
        }
    }

    /**
     * Zoom-in is offered only while one UI step is longer than 10000 ms; at that size or below the
     * calendar is considered fine enough.
     */
    public boolean allowZoomInCalendar() {
        return uiSteps > 10000L;
    }

    /**
     * Trims a quarter of the span from each side, halving it around the centre: a 0h–4h window
     * gives delta 1h and becomes 1h–3h. With no filter the range stays unchanged but the interval
     * is still marked "custom".
     */
    public void zoomInCalendar() {
        long startTime = getStartTime();
        long endTime = getEndTime();
        long delta = (endTime - startTime) / 4;
        long startTimeDelta = delta;
        long endTimeDelta = delta * -1;

        updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta);
    }

    public boolean allowZoomOutCalendar() {
        return true;
    }

    /**
     * Widens by half the span on each side, doubling it and undoing zoomInCalendar: 1h–3h gives
     * delta 1h and becomes 0h–4h.
     */
    public void zoomOutCalendar() {
        long startTime = getStartTime();
        long endTime = getEndTime();
        long delta = (endTime - startTime) / 2;
        long startTimeDelta = delta * -1;
        long endTimeDelta = delta;

        updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta);
    }

    public DateFilter getTimeFilter() {
        return timeFilter;
    }

    /**
     * Stores the given filter by reference; null zeroes the cached times and steps, otherwise they
     * are re-derived from its dates.
     */
    public void setTimeFilter(DateFilter timeFilter) {
        this.timeFilter = timeFilter;
        if (timeFilter == null) {
            setStartTime(0);
            setEndTime(0);
            setDataSteps(0);
            setUISteps(0);
        } else {
            updateByTimeFilter();
        }
    }

    public void updateTimeFilter(String dateFormat, String minDateStr, String maxDateStr) {
        updateTimeFilter(dateFormat, minDateStr, maxDateStr, false);
    }

    /**
     * Shifts both timestamps by the user time zone's offset from DateUtil.getTimeDiff, then
     * applies them with zero deltas, which also marks the interval "custom".
     */
    public void updateTimeFilter(long startTime, long endTime, boolean evenIfNull) {// update calendar time range
        try {
            String timeZoneId = getTimeZoneId();
            if (timeZoneId != null) {
                TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
                if (timeZone != null) {
                    startTime = startTime - DateUtil.getTimeDiff(timeZone, startTime);
                    endTime = endTime - DateUtil.getTimeDiff(timeZone, endTime);
                }
            }

            long startTimeDelta = 0;
            long endTimeDelta = 0;
            updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta, evenIfNull);
        } catch (Exception e) {
        }
    }

    /**
     * Parses both strings with the given pattern in the JVM default zone before the user-zone
     * shift; a parse failure is logged and the range is left unchanged.
     */
    public void updateTimeFilter(String dateFormat, String minDateStr, String maxDateStr, boolean evenIfNull) {// update calendar time range from formatted dates
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            Date newMinDate = sdf.parse(minDateStr);
            Date newMaxDate = sdf.parse(maxDateStr);

            long startTime = newMinDate.getTime();
            long endTime = newMaxDate.getTime();
            updateTimeFilter(startTime, endTime, evenIfNull);
        } catch (Exception e) {
            log.error("Failed to update search time filter, dateFormat=" + dateFormat
                    + ", minDateStr=" + minDateStr + ", maxDateStr=" + maxDateStr, e);
        }
    }

    public void zoomInGraph(String startTimeStr, String endTimeStr, long uiSteps) {
        zoomInGraph(startTimeStr, endTimeStr, uiSteps, false);
    }

    /**
     * Takes graph bounds as epoch-millisecond strings, shifts them by the user time zone and by
     * adjustTimestampFromGMT, and then snaps them to step boundaries before applying them.
     */
    public void zoomInGraph(String startTimeStr, String endTimeStr, long uiSteps, boolean evenIfNull) {// zoom in graph
        try {
            long startTime = Long.parseLong(startTimeStr);
            long endTime = Long.parseLong(endTimeStr);

            String timeZoneId = getTimeZoneId();
            if (timeZoneId != null) {
                TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
                if (timeZone != null) {
                    startTime = startTime - DateUtil.getTimeDiff(timeZone, startTime);
                    endTime = endTime - DateUtil.getTimeDiff(timeZone, endTime);
                }
            }

            long startTimeDelta = 0;
            long endTimeDelta = 0;

            Calendar calendar = Calendar.getInstance();
            startTime = DateUtil.adjustTimestampFromGMT(calendar, startTime);
            endTime = DateUtil.adjustTimestampFromGMT(calendar, endTime);

            // -1 asks for the current UI step; any other non-positive value skips the snapping
            // entirely.
            if (uiSteps == -1) {
                // no steps given, round by the context's current steps
                uiSteps = this.uiSteps;
            }

            if (uiSteps > 0) {
                startTime = DateUtil.getStartTimeByStep(startTime, uiSteps, calendar);
                endTime = DateUtil.getEndTimeByStep(endTime, uiSteps, calendar, false);
            }

            updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta, evenIfNull);
        } catch (Exception e) {
            log.error("Failed to zoom in search graph, startTimeStr=" + startTimeStr + ", endTimeStr=" + endTimeStr, e);
        }
    }

    /**
     * Moves the whole window back by one DateUtil.getSteps amount for the current span, so the
     * width stays the same; nextGraphTime is the mirror step forward.
     */
    public void previousGraphTime() {//previous data time
        long startTime = getStartTime();
        long endTime = getEndTime();
        long steps = DateUtil.getSteps(startTime, endTime);
        long startTimeDelta = steps * -1;
        long endTimeDelta = steps * -1;

        updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta);
    }

    public void nextGraphTime() {// next data time
        long startTime = getStartTime();
        long endTime = getEndTime();
        long steps = DateUtil.getSteps(startTime, endTime);
        long startTimeDelta = steps;
        long endTimeDelta = steps;

        updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta);
    }

    private void updateTimeFilter(long startTime, long startTimeDelta, long endTime, long endTimeDelta) {// change start time, end time filter.
        updateTimeFilter(startTime, startTimeDelta, endTime, endTimeDelta, false);
    }

    /**
     * The new bounds are base plus delta; the interval is set to "custom" even when no filter
     * existed and nothing was updated.
     */
    private void updateTimeFilter(long startTime, long startTimeDelta, long endTime, long endTimeDelta, boolean evenIfNull) {// change start time, end time filter.
        try {
            Date newMinDate = new Date(startTime + startTimeDelta);
            Date newMaxDate = new Date(endTime + endTimeDelta);

            updateTimeFilter(newMinDate, newMaxDate, evenIfNull);
            setFixedInterval("custom", false);
        } catch (Exception e) {
            log.error("Failed to update time filter", e);
        }
    }

    /**
     * With no filter and evenIfNull false this does nothing. Otherwise it mutates the existing
     * filter in place, so any holder of the same DateFilter reference sees the new dates.
     */
    public void updateTimeFilter(Date newMinDate, Date newMaxDate, boolean evenIfNull) {// change start time, end time filter.
        if (timeFilter == null && evenIfNull) {
            timeFilter = new DateFilter();
            timeFilter.setFloorMaxDate(false);
        }
        if (timeFilter != null) {
            timeFilter.setMinDate(newMinDate);
            timeFilter.setMaxDate(newMaxDate);
            timeFilter.updateMinTime();
            updateByTimeFilter();
        }
    }

    /**
     * Requires a non-null timeFilter. A missing min or max date counts as 0, and uiSteps is
     * computed from the span together with the new dataSteps, so dataSteps must be set first.
     */
    private void updateByTimeFilter() {
        long startTime = timeFilter.getMinDate() == null ? 0 : timeFilter.getMinDate().getTime();
        setStartTime(startTime);
        long endTime = timeFilter.getMaxDate() == null ? 0 : timeFilter.getMaxDate().getTime();
        setEndTime(endTime);
        long dataSteps = DateUtil.getDataSteps(startTime, endTime);
        setDataSteps(dataSteps);
        long uiSteps = DateUtil.getSteps(startTime, endTime, dataSteps, -1, 30);
        setUISteps(uiSteps);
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

    public long getDataSteps() {
        return dataSteps;
    }

    public void setDataSteps(long dataSteps) {
        this.dataSteps = dataSteps;
    }

    public long getUISteps() {
        return uiSteps;
    }

    public void setUISteps(long uiSteps) {
        this.uiSteps = uiSteps;
    }

    public boolean isValidateCacheTimes() {
        return validateCacheTimes;
    }

    public void setValidateCacheTimes(boolean validateCacheTimes) {
        this.validateCacheTimes = validateCacheTimes;
    }

    public List getZoomInDateFilters() {
        return zoomInDateFilters;
    }

    public void setZoomInDateFilters(List zoomInDateFilters) {
        this.zoomInDateFilters = zoomInDateFilters;
    }

    public void addZoomInDateFilter(DateFilter df) {
        zoomInDateFilters.add(df);
    }

    /**
     * Pops the most recent zoom filter, or returns null when the stack is empty;
     * getLastZoomInDateFilter peeks without removing.
     */
    public DateFilter removeLastZoomInDateFilter() {
        if (zoomInDateFilters.size() > 0) {
            return (DateFilter) zoomInDateFilters.remove(zoomInDateFilters.size() - 1);
        }
        return null;
    }

    public DateFilter getLastZoomInDateFilter() {
        if (zoomInDateFilters.size() > 0) {
            return (DateFilter) zoomInDateFilters.get(zoomInDateFilters.size() - 1);
        }
        return null;
    }

    /**
     * Also repairs a null list left by setZoomInDateFilters(null), so later add and remove calls
     * have a list to work on.
     */
    public void clearZoomInDateFilters() {
        if (zoomInDateFilters == null) {
            zoomInDateFilters = new LinkedList();
        } else {
            zoomInDateFilters.clear();
        }
    }

    public boolean isAllowDisplayAnalyticsLayer() {
        // True for spans of at least 300000 ms (five minutes) and for non-positive spans, which
        // includes having no filter, where both times are 0; a two-minute window gives false.
        return (endTime - startTime >= 300000L) || (endTime - startTime <= 0);
    }

    /**
     * Prints both bounds as Date values in the JVM default zone, so an empty context shows the
     * epoch twice.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(new Date(startTime));
        buffer.append(" - ");
        buffer.append(new Date(endTime));
        return buffer.toString();
    }

    public String getFixedIntervalForCacheSearch() {
        return fixedIntervalForCacheSearch;
    }

    public void setFixedIntervalForCacheSearch(String fixedIntervalForCacheSearch) {
        this.fixedIntervalForCacheSearch = fixedIntervalForCacheSearch;
    }

    /**
     * super.clone copies the fields, then the filter and each zoom filter are cloned so the copy
     * can change ranges independently; the menu and userContext stay shared.
     */
    public Object clone() {
        SearchTimeContext result = null;
        try {
            result = (SearchTimeContext) super.clone();
            if (timeFilter != null)
                result.timeFilter = (DateFilter) timeFilter.clone();

            if (zoomInDateFilters != null) {
                result.zoomInDateFilters = new LinkedList();
                for (int i = 0; i < zoomInDateFilters.size(); i++) {
                    Object clone = zoomInDateFilters.get(i) != null ? ((DateFilter) zoomInDateFilters.get(i)).clone() : null;
                    result.zoomInDateFilters.add(clone);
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

    /**
     * Null without a user context, in which case every time-zone shift above is skipped.
     */
    public String getTimeZoneId() {
        if (userContext != null)
            return userContext.getTimeZoneId();
        return null;
    }

}
