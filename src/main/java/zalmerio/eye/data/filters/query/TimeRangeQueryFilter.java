/*
 * Turns a comma-separated time range and a unit type into a search-engine query string, plus a
 * list of calendar range filters for some units, and also filters records in memory. Records are
 * tested through a TimeRangeFilter that update() builds once, lazily, from the inherited mask, the
 * range and the unit type. getTimeRangeQueryWrapper first fixes the query period, either from the
 * request or as a configured number of years back from now, and builds a year alternation across
 * it. It then appends one OR-joined clause per range piece according to the unit type. The result,
 * or an error flag and message, comes back in a TimeRangeQueryWrapper.
 */
package zalmerio.eye.data.filters.query;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.data.filters.CalendarRangeFilter;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.TimeRangeFilter;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.search.SearchTerm;

public class TimeRangeQueryFilter extends AbstractQueryFilter
{
    private static final long serialVersionUID = 3966401560494694465L;
    /**
     * Built on the first update() call and kept afterwards; it is null until then, so
     * isRecordAccepted rejects every record before update() runs.
     */
    protected AbstractFilter filter = null;
    protected String range = null;
    /**
     * -1 until set. getTimeRangeQueryWrapper adds clauses only for the values 1, 2, 5, 7, 11, 12,
     * 13 and 14, or when the range is a time frame key; any other value adds nothing.
     */
    protected int unitType = -1;

    /**
     * Read once per instance from configuration, with a default of 10. It sets how many years back
     * from now the query period reaches when no request is given, and -1 turns that fallback off.
     */
    protected final int NUM_YEARS_FOR_TIME_RANGE_QUERY = Configuration.getInstance().getPropertiesManager()
          .getPropertyAsInt("zalmerio.eye.search.numberOfYearsForTimeRangeQuery", 10);

    public boolean isRecordAccepted(Record rec)
    {
        return filter != null ? filter.isRecordAccepted(rec) : false;
    }

    public void update()
    {
        // Only the first call builds the filter, so later setRange or setUnitType calls do not
        // change what isRecordAccepted tests.
        if (filter == null)
        {
            filter = createTimeRangeFilter();
        }
    }

    protected TimeRangeFilter createTimeRangeFilter()
    {
        // The unit type is read through getUnitType(), so a subclass override of that getter also
        // reaches the filter built here.
        return new TimeRangeFilter(this.mask, this.range, this.getUnitType());
    }

    public int getUnitType()
    {
        return unitType;
    }

    public void setUnitType(int unitType)
    {
        this.unitType = unitType;
    }

    public String getRange()
    {
        return range;
    }

    public void setRange(String range)
    {
        this.range = range;
    }

    protected String[] getLimitValues()
    {
        // A time range offers no limit values.
        return null;
    }

    public String toString()
    {
        // Returns the inherited query text, which also appears in the day-of-week error message.
        return query;
    }

    public SearchTerm getFilterEntriesAsSearchTerm()
    {
        // A catch-all "*" term of TIME_RANGE type that carries this filter itself as the term's
        // data; not, regular expression and exact match are all switched off explicitly.
        SearchTerm result = new SearchTerm("*", SearchTerm.SEARCH_ENGINE_TERM_TYPE, SearchTerm.CONTAIN_OP_TYPE, SearchTerm.TIME_RANGE, true);
        result.setData(this);
        result.setNot(false);
        result.setRegExp(false);
        result.setExactMatch(false);

        return result;
    }

    public TimeRangeQueryWrapper getTimeRangeQueryWrapper(QueryFilterRequest queryFilterRequest)
    {
        // Without a range there is nothing to translate, so neither a wrapper nor an error is
        // produced.
        if (range == null)
        {
            return null;
        }

        long queryStartTime = -1, queryEndTime = -1;
        int startYear = -1, endYear = -1;
        Calendar cal = Calendar.getInstance();
        // Sunday as the first day of the week fixes how WEEK_OF_MONTH is counted in the
        // day-of-week walk below.
        cal.setFirstDayOfWeek(Calendar.SUNDAY);

        // A request supplies the period directly, and its start and end years bound both the year
        // alternation and the week walk.
        if (queryFilterRequest != null)
        {
            queryStartTime = queryFilterRequest.getQueryStartTime();
            cal.setTimeInMillis(queryStartTime);
            startYear = cal.get(Calendar.YEAR);
            queryEndTime = queryFilterRequest.getQueryEndTime();
            cal.setTimeInMillis(queryEndTime);
            endYear = cal.get(Calendar.YEAR);
        }
        else if (NUM_YEARS_FOR_TIME_RANGE_QUERY != -1)
        {
            // Fallback period: the end is now and the start is NUM_YEARS_FOR_TIME_RANGE_QUERY
            // years earlier. With the default 10 and a current year Y, the years run from Y-10 to
            // Y, which is eleven values.
            queryEndTime = cal.getTimeInMillis();
            endYear = cal.get(Calendar.YEAR);
            int numberOfYears = NUM_YEARS_FOR_TIME_RANGE_QUERY * -1;
            cal.add(Calendar.YEAR, numberOfYears);
            queryStartTime = cal.getTimeInMillis();
            startYear = cal.get(Calendar.YEAR);
        }

        // Both ends stay -1 only when there is no request and the fallback is off; in that case
        // the method returns null.
        if (queryStartTime != -1 && queryEndTime != -1)
        {
            String yearsRegexp = null;
            StringBuilder yearSb = new StringBuilder();
            // Builds an alternation of every year in the period, so years Y to Y+2 give
            // "(Y|Y+1|Y+2)". Every regular-expression clause below starts with it, so each clause
            // matches only within those years.
            for (int i = startYear; i <= endYear; i++)
            {
                if (yearSb.length() > 0)
                {
                    yearSb.append("|");
                }
                yearSb.append(i);
            }
            yearsRegexp = "(" + yearSb.toString() + ")";

            StringBuilder sb = new StringBuilder();
            // Each comma-separated piece becomes one OR-joined clause. calendarRangeFilters and
            // createTimeRangeQuery are shared across all pieces.
            String[] ranges = this.range.split(",");
            List<CalendarRangeFilter> calendarRangeFilters = null;
            String errorMessage = null;
            boolean createTimeRangeQuery = true;

            for (int i = 0; i < ranges.length; i++)
            {
                String value = ranges[i].trim();
                String rangeFrom = null;
                String rangeTo = null;
                // Splits on the first hyphen. A piece without one, such as "3", leaves rangeFrom
                // and rangeTo null and is handled as a single value. Non-numeric parts make the
                // parseInt calls below throw NumberFormatException, which is not caught here.
                int index = value.indexOf("-");
                if (index != -1 && index < value.length())
                {
                    rangeFrom = value.substring(0, index).trim();
                    rangeTo = value.substring(index + 1).trim();
                }

                String rangeQuery = null;

                // The whole range string is tested as a time frame key. DateUtil resolves a valid
                // key to min and max dates, the global index adapter turns them into date strings,
                // and these form a bracketed [start TO end] clause. A key that cannot be resolved
                // only records an error message.
                if (DateUtil.isTimeFrameKey(this.range))
                {
                    DateFilter dateFilter = DateUtil.getDateFilterFromTimeFrameKey(this.range, 1000, true, true);
                    if (dateFilter == null)
                    {
                        errorMessage = this.range + " is not a valid time value";
                    }
                    else
                    {
                        Date minDate = dateFilter.getMinDate();
                        Date maxDate = dateFilter.getMaxDate();
                        if (minDate != null && maxDate != null)
                        {
                            IndexAdapter adapter = SearchEngineManager.getInstance().getGlobalIndexAdapter();
                            String startDate = adapter.transformToDateString(minDate.getTime());
                            String endDate = adapter.transformToDateString(maxDate.getTime());
                            sb.append("[" + startDate + " TO " + endDate + "]");
                        }
                    }
                }
                else if (this.unitType == 1)
                {
                    // A hyphenated piece gives a pattern matching any value in the period's years;
                    // a single value becomes a prefix wildcard such as "5*".
                    if (rangeFrom != null && rangeTo != null)
                    {
                        rangeQuery = "/" + yearsRegexp + ".*/"; // any year, any month, any day of month
                    }
                    else
                    {
                        rangeQuery = value + "*";
                    }

                    if (sb.length() > 0)
                    {
                        sb.append(" OR ");
                    }
                    sb.append(rangeQuery);
                }
                else if (this.unitType == 2)
                {
                    int startMonth = -1, endMonth = -1;
                    if (rangeFrom == null || rangeFrom.length() <= 0 || rangeTo == null || rangeTo.length() <= 0)
                    {
                        startMonth = Integer.parseInt(value);
                        endMonth = startMonth;
                    }
                    else
                    {
                        startMonth = Integer.parseInt(rangeFrom);
                        endMonth = Integer.parseInt(rangeTo);
                    }

                    StringBuilder monthSb = new StringBuilder();
                    for (int m = startMonth; m <= endMonth; m++)
                    {
                        if (monthSb.length() > 0)
                        {
                            monthSb.append("|");
                        }
                        String month = (m < 10 ? "0" : "") + m;
                        monthSb.append(month);
                    }
                    String monthsRegexp = "(" + monthSb.toString() + ")";

                    rangeQuery = "/" + yearsRegexp + monthsRegexp + ".*/"; // any year, that month, any day of month
                    if (sb.length() > 1)
                    {
                        sb.append(" OR ");
                    }
                    sb.append(rangeQuery);
                }
                else if (this.unitType == 5)
                {
                    int startDayOfMonth = -1, endDayOfMonth = -1;
                    if (rangeFrom == null || rangeFrom.length() <= 0 || rangeTo == null || rangeTo.length() <= 0)
                    {
                        startDayOfMonth = Integer.parseInt(value);
                        endDayOfMonth = startDayOfMonth;
                    }
                    else
                    {
                        startDayOfMonth = Integer.parseInt(rangeFrom);
                        endDayOfMonth = Integer.parseInt(rangeTo);
                    }

                    StringBuilder dayOfMonthSb = new StringBuilder();
                    for (int m = startDayOfMonth; m <= endDayOfMonth; m++)
                    {
                        if (dayOfMonthSb.length() > 0)
                        {
                            dayOfMonthSb.append("|");
                        }
                        String dayOfMonth = (m < 10 ? "0" : "") + m;
                        dayOfMonthSb.append(dayOfMonth);
                    }
                    String dayOfMonthsRegexp = "(" + dayOfMonthSb.toString() + ")";

                    rangeQuery = "/" + yearsRegexp + ".{2}" + dayOfMonthsRegexp + ".*/"; // any year, any month, that day of month
                    if (sb.length() > 1)
                    {
                        sb.append(" OR ");
                    }
                    sb.append(rangeQuery);
                }
                else if (this.unitType == 7)
                {
                    // Day of week: startDay is a Calendar DAY_OF_WEEK value, where 1 is Sunday. A
                    // single value leaves numberOfDays at -1, so each week yields one day; "2-6"
                    // gives startDay 2 and numberOfDays 5.
                    int startDay = -1;
                    int numberOfDays = -1;
                    if (rangeFrom == null || rangeFrom.length() <= 0 || rangeTo == null || rangeTo.length() <= 0)
                    {
                        startDay = Integer.parseInt(value);
                    }
                    else
                    {
                        startDay = Integer.parseInt(rangeFrom);
                        int endDay = Integer.parseInt(rangeTo);
                        numberOfDays = endDay - startDay + 1;
                    }

                    boolean dateExceeded = false;
                    long lastDateRangeFrom = -1;

                    // walk every week of every month in the query period and emit one date range per week
                    for (int year = startYear; !dateExceeded && year <= endYear; year++)
                    {
                        // dateExceeded ends all three loops once a month start or week start
                        // passes queryEndTime, since every later one falls later still.
                        for (int k = 1; !dateExceeded && k <= 12; k++)
                        {
                            cal.clear();
                            cal.set(Calendar.YEAR, year);
                            cal.set(Calendar.MONTH, k - 1);
                            // Months whose start plus DateUtil.MONTH still falls before the query
                            // start are skipped, and the first month starting after the query end
                            // stops the walk.
                            if (cal.getTimeInMillis() + DateUtil.MONTH < queryStartTime)
                            {
                                continue;
                            }
                            if (cal.getTimeInMillis() > queryEndTime)
                            {
                                dateExceeded = true;
                                break;
                            }

                            // Up to five weeks per month. cal is cleared and refilled each time so
                            // that WEEK_OF_MONTH and DAY_OF_WEEK resolve afresh from the year and
                            // month.
                            for (int l = 1; !dateExceeded && l <= 5; l++)
                            {
                                cal.clear();
                                cal.set(Calendar.YEAR, year);
                                cal.set(Calendar.MONTH, k - 1);
                                cal.set(Calendar.WEEK_OF_MONTH, l);
                                cal.set(Calendar.DAY_OF_WEEK, startDay);

                                // A week whose start plus DateUtil.WEEK still falls before the
                                // query start cannot overlap the period.
                                if (cal.getTimeInMillis() + DateUtil.WEEK < queryStartTime)
                                {
                                    continue;
                                }

                                // Under lenient Calendar resolution, different month and week
                                // pairs can land on the same day, for example a fifth week
                                // spilling into the next month or a first week reaching back. A
                                // start already emitted is therefore skipped.
                                if (cal.getTimeInMillis() == lastDateRangeFrom)
                                {
                                    continue;
                                }

                                if (cal.getTimeInMillis() > queryEndTime)
                                {
                                    dateExceeded = true;
                                    break;
                                }

                                int fromYear = cal.get(Calendar.YEAR);
                                int fromMonth = cal.get(Calendar.MONTH) + 1;
                                String fromMonthStr = (fromMonth < 10 ? "0" : "") + fromMonth;
                                int fromDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
                                String fromDayOfMonthStr = (fromDayOfMonth < 10 ? "0" : "") + fromDayOfMonth;
                                // A start before the query start moves forward one day at a time,
                                // for at most numberOfDays steps, until it reaches the first day
                                // inside the period. numberOfDays - m more days are then added for
                                // the end. With numberOfDays 5 and the first in-range day at m =
                                // 1, the start is two days later and the end four days after that.
                                // For a single day (numberOfDays -1) the loop does not run and the
                                // week is dropped.
                                if (cal.getTimeInMillis() < queryStartTime)
                                {
                                    boolean firstDayOk = false;
                                    for (int m = 0; m < numberOfDays; m++)
                                    {
                                        cal.add(Calendar.DAY_OF_MONTH, 1);
                                        if (cal.getTimeInMillis() < queryStartTime)
                                        {
                                            continue;
                                        }
                                        else
                                        {
                                            lastDateRangeFrom = cal.getTimeInMillis();
                                            fromYear = cal.get(Calendar.YEAR);
                                            fromMonth = cal.get(Calendar.MONTH) + 1;
                                            fromMonthStr = (fromMonth < 10 ? "0" : "") + fromMonth;
                                            fromDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
                                            fromDayOfMonthStr = (fromDayOfMonth < 10 ? "0" : "") + fromDayOfMonth;
                                            cal.add(Calendar.DAY_OF_MONTH, numberOfDays - m);
                                            firstDayOk = true;
                                            break;
                                        }
                                    }

                                    if (!firstDayOk)
                                    {
                                        continue;
                                    }
                                }
                                else
                                {
                                    // An unclipped start is remembered for the duplicate check.
                                    // When a span was given, the end is placed numberOfDays later,
                                    // for example 5 days after startDay 2.
                                    lastDateRangeFrom = cal.getTimeInMillis();
                                    if (numberOfDays > 0)
                                    {
                                        cal.add(Calendar.DAY_OF_MONTH, numberOfDays);
                                    }
                                }

                                int toYear = cal.get(Calendar.YEAR);
                                int toMonth = cal.get(Calendar.MONTH) + 1;
                                String toMonthStr = (toMonth < 10 ? "0" : "") + toMonth;
                                int toDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
                                String toDayOfMonthStr = (toDayOfMonth < 10 ? "0" : "") + toDayOfMonth;
                                // An end past the query end walks back one day at a time until it
                                // falls inside the period. If no step gets inside, the end values
                                // read above are kept.
                                if (cal.getTimeInMillis() > queryEndTime)
                                {
                                    for (int m = 0; m < numberOfDays; m++)
                                    {
                                        cal.add(Calendar.DAY_OF_MONTH, -1);
                                        if (cal.getTimeInMillis() > queryEndTime)
                                        {
                                            continue;
                                        }
                                        else
                                        {
                                            toYear = cal.get(Calendar.YEAR);
                                            toMonth = cal.get(Calendar.MONTH) + 1;
                                            toMonthStr = (toMonth < 10 ? "0" : "") + toMonth;
                                            toDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
                                            toDayOfMonthStr = (toDayOfMonth < 10 ? "0" : "") + toDayOfMonth;
                                            break;
                                        }
                                    }
                                }

                                // Equal day-of-month numbers give a single prefix of year, month
                                // and day followed by "*"; otherwise an inclusive bracket range
                                // between the two day prefixes is emitted.
                                if (toDayOfMonth == fromDayOfMonth)
                                {
                                    rangeQuery = fromYear + fromMonthStr + fromDayOfMonthStr + "*";
                                }
                                else
                                {
                                    rangeQuery = "[" +
                                          fromYear + fromMonthStr + fromDayOfMonthStr + "* TO " +
                                       toYear + toMonthStr + toDayOfMonthStr + "*]";
                                }
                                if (sb.length() > 1)
                                {
                                    sb.append(" OR ");
                                }
                                sb.append(rangeQuery);
                            }
                        }
                    }
                    // sb may also hold clauses from earlier pieces; only when it is still empty is
                    // an error recorded, naming the query and the period.
                    if (sb.length() == 0)
                    {
                        errorMessage = "Could not find any day of week matches for query " + this.toString()
                              + " [" + new Date(queryStartTime) + " - " + new Date(queryEndTime) + "]";
                    }
                }
                else if (this.unitType == 11)
                {
                    // Hours: the discrete calendar ranges are fetched from the TimeRangeFilter
                    // once per call, with update() creating the filter first if needed. They are
                    // returned in the wrapper alongside the hour pattern.
                    if (calendarRangeFilters == null)
                    {
                        if (filter == null)
                        {
                            update();
                        }
                        if (this.filter instanceof TimeRangeFilter)
                        {
                            TimeRangeFilter trFilter = (TimeRangeFilter) this.filter;
                            calendarRangeFilters = trFilter.getDescreteRanges();
                        }
                    }

                    String timeFrom = null;
                    String timeTo = null;
                    if (rangeFrom == null || rangeFrom.length() <= 0 || rangeTo == null || rangeTo.length() <= 0)
                    {
                        timeFrom = value;
                    }
                    else
                    {
                        timeFrom = rangeFrom;
                        timeTo = rangeTo;
                    }

                    // Each side is parsed as H, H:mm or H:mm:ss, and missing parts default to
                    // "00"; for example, "9:30" gives hour 9, minute 30 and second 0.
                    String hourFromStr = timeFrom;
                    String minuteFromStr = "00";
                    String secondsFromStr = "00";
                    int timeIndex = hourFromStr.indexOf(":");
                    if (timeIndex != -1)
                    {
                        minuteFromStr = hourFromStr.substring(timeIndex + 1);
                        hourFromStr = hourFromStr.substring(0, timeIndex);

                        timeIndex = minuteFromStr.indexOf(":");
                        if (timeIndex != -1)
                        {
                            secondsFromStr = minuteFromStr.substring(timeIndex + 1);
                            minuteFromStr = minuteFromStr.substring(0, timeIndex);
                        }
                    }

                    int hourFrom = Integer.parseInt(hourFromStr);
                    int minuteFrom = Integer.parseInt(minuteFromStr);
                    int secondsFrom = Integer.parseInt(secondsFromStr);

                    String hourToStr = timeTo;
                    String minuteToStr = "00";
                    String secondsToStr = "00";
                    if (hourToStr != null)
                    {
                        timeIndex = hourToStr.indexOf(":");
                        if (timeIndex != -1)
                        {
                            minuteToStr = hourToStr.substring(timeIndex + 1);
                            hourToStr = hourToStr.substring(0, timeIndex);

                            timeIndex = minuteToStr.indexOf(":");
                            if (timeIndex != -1)
                            {
                                secondsToStr = minuteToStr.substring(timeIndex + 1);
                                minuteToStr = minuteToStr.substring(0, timeIndex);
                            }
                        }
                    }

                    // A single value ends one hour later. A to-minute of 0 then steps the last
                    // hour back, because an end at HH:00 includes nothing of hour HH. So "9" gives
                    // hours 9..9, "9-17" gives 9..16, and "9:30-17:15" gives 9..17.
                    int hourTo = hourToStr != null ? Integer.parseInt(hourToStr) : hourFrom + 1;
                    int minuteTo = Integer.parseInt(minuteToStr);
                    if (minuteTo == 0)
                    {
                        hourTo--;
                    }
                    int secondsTo = Integer.parseInt(secondsToStr);

                    StringBuilder hoursSb = new StringBuilder();
                    // A to-hour below the from-hour wraps past midnight. "22-2" becomes hourTo 1
                    // after the minute rule, then 25, and h % 24 yields "(22|23|00|01)".
                    if (hourTo < hourFrom)
                    {
                        hourTo += 24;
                    }
                    for (int h = hourFrom; h <= hourTo; h++)
                    {
                        if (hoursSb.length() > 0)
                        {
                            hoursSb.append("|");
                        }
                        int hour = (h % 24);
                        String hourStr = (hour < 10 ? "0" : "") + hour;
                        hoursSb.append(hourStr);
                    }
                    String hoursRegexp = "(" + hoursSb.toString() + ")";

                    // ".{4}" skips the month and day digits so that the alternation matches the
                    // hour digits that follow them.
                    rangeQuery = "/" + yearsRegexp + ".{4}" + hoursRegexp + ".*/";
                    if (sb.length() > 1)
                    {
                        sb.append(" OR ");
                    }
                    sb.append(rangeQuery);

                    // A non-zero minute or second means the hour pattern is coarser than the
                    // range, so the discrete calendar ranges are also made available.
                    if (minuteFrom > 0 || secondsFrom > 0 || minuteTo > 0 || secondsTo > 0)
                    {
                        if (calendarRangeFilters == null)
                        {
                            if (filter == null)
                            {
                                update();
                            }
                            if (this.filter instanceof TimeRangeFilter)
                            {
                                TimeRangeFilter trFilter = (TimeRangeFilter) this.filter;
                                calendarRangeFilters = trFilter.getDescreteRanges();
                            }
                        }
                    }
                }
                else if (this.unitType == 12 ||
                    this.unitType == 13 ||
                    this.unitType == 14)
                {
                    // These units emit no query text and rely only on the TimeRangeFilter's
                    // discrete calendar ranges. Turning createTimeRangeQuery off keeps the missing
                    // query from counting as an error.
                    createTimeRangeQuery = false;

                    if (calendarRangeFilters == null)
                    {
                        if (filter == null)
                        {
                            update();
                        }
                        if (this.filter instanceof TimeRangeFilter)
                        {
                            TimeRangeFilter trFilter = (TimeRangeFilter) this.filter;
                            calendarRangeFilters = trFilter.getDescreteRanges();
                        }
                    }
                }
            }
            String timeRangeQuery = null;
            // The OR-joined clauses are wrapped in parentheses so they combine as one group; when
            // there are none, timeRangeQuery stays null.
            if (sb.length() > 0)
            {
                timeRangeQuery = "(" + sb.toString() + ")";
            }

            TimeRangeQueryWrapper wrapper = new TimeRangeQueryWrapper();
            wrapper.timeRangeQuery = timeRangeQuery;
            wrapper.calendarRangeFilters = calendarRangeFilters;
            // An error is flagged only when no query text came out and the units still expected
            // some. errorMessage may be null when no branch set it, for example with an unhandled
            // unit type.
            if (timeRangeQuery == null && createTimeRangeQuery)
            {
                wrapper.isError = true;
                wrapper.errorMessage = errorMessage;
            }
            return wrapper;
        }

        return null;
    }

    /**
     * Result holder returned by getTimeRangeQueryWrapper. calendarRangeFilters is filled only by
     * units 11 to 14.
     */
    public static class TimeRangeQueryWrapper
    {
        public String timeRangeQuery;
        public List<CalendarRangeFilter> calendarRangeFilters = null;
        public boolean isError;
        public String errorMessage;
    }
}
