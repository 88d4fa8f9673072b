/*
 * Converts between the scheduler form model (SchedulerComponent) and core XpoScheduledOperation
 * objects, using a JobBuilder as the intermediate cron description. getCoreScheduler goes from
 * form to operation: it resets the builder to defaults, then branches on the repeat type (exact
 * daily times or every-X repeat) and on the interval (daily, weekly or monthly).
 * getSchedulerComponent goes the other way: it loads a builder from an existing operation and
 * reads back times, repeat unit, days and interval. Validation problems are collected through the
 * inherited appendError and checked with hasErrors near the end of getCoreScheduler. State is
 * encoded as "1" for active and "2" for inactive.
 */
package zalmerio.middleware.bl.manager.administration.comps.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.JobBuilder;
import zalmerio.eye.scheduler.ui.MultiJobBuilder;
import zalmerio.middleware.bl.commons.ModelHandler;
import zalmerio.middleware.bl.exceptions.MiddlewareIllegalArgumentException;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.RepeatEveryTimeUnit;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerComponent;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerInterval;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.enums.SchedulerRepeatType;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.enums.SchedulerState;

/**
 * Helper that inherits error collection from ModelHandler, so errors from one call stay on the
 * instance that made them.
 */
public class SchedulerHelper extends ModelHandler {

    private static final Logger log = Logger.getLogger(SchedulerHelper.class);
    /**
     * Used both as the default digit for unset tens and units and as the marker for a start hour
     * that was not chosen.
     */
    private static final String ZERO_VALUE = "0";

    /**
     * Builds an inactive job with an empty output name.
     */
    public XpoScheduledOperation getCoreScheduler(SchedulerComponent schedComp, JobBuilder builder, String modelPrefix) throws Exception {
        return this.getCoreScheduler(schedComp, builder, modelPrefix, SchedulerState.INACTIVE, "");
    }


    /**
     * The id used is always modelPrefix followed by the current time in milliseconds, whatever
     * name is passed in here.
     */
    public XpoScheduledOperation getCoreScheduler(SchedulerComponent schedComp, JobBuilder builder, String modelPrefix, String outJobame) throws Exception {
        return this.getCoreScheduler(schedComp, builder, modelPrefix, SchedulerState.INACTIVE, outJobame);
    }

    /**
     * A null builder is replaced with a new one. The id is the prefix plus the timestamp, so
     * prefix "job" at 12345 ms gives "job12345". With a null interval nothing past the defaults is
     * configured.
     */
    public XpoScheduledOperation getCoreScheduler(SchedulerComponent schedComp, JobBuilder builder, String modelPrefix, SchedulerState state, String outJobName) throws Exception {

        if(builder==null){
            builder = new JobBuilder();
        }

        // <prefix> + <timestamp>
        outJobName = modelPrefix + System.currentTimeMillis();

        builder.setId(outJobName);
        // getCoreState turns INACTIVE into "2" and anything else, null included, into "1".
        builder.setState(this.getCoreState(state));

        // Puts zero into all minute and second digits, turns on cron mode and clears the dates, so
        // later branches only override what they need.
        this.updateBasicDefaults(builder);

        SchedulerInterval interval = schedComp.getInterval();

        if (interval != null) {

            // A daily job that repeats every 24 hours is treated like an exact daily time, because
            // it runs once a day at the start hour.
            boolean dayInHours = interval.equals(SchedulerInterval.DAILY) &&
                    schedComp.getRepeatType().equals(SchedulerRepeatType.EVERY_X) &&
                    schedComp.getRepeatEveryTimeUnit().equals(RepeatEveryTimeUnit.HOURS) &&
                    schedComp.getRepeatEveryVal()==24;

            if (schedComp.getRepeatType().equals(SchedulerRepeatType.DAILY_AT) || dayInHours) {

                // Multi mode makes one sub-operation per daily-at time. The same builder is reused
                // on each pass, so a setting from an earlier pass stays unless that pass
                // overwrites it.
                if (schedComp.isMulti()) {

                    List<XpoScheduledOperation> schedOps = new ArrayList<>();

                    // The minute and second arrays are read with the same index, so they must be
                    // at least as long as the hours array.
                    for (int i = 0; i < schedComp.getDailyAtHours().length; i++) {//each job can run just one time

                        this.updateDailyDefaults(builder);

                        if (dayInHours) {

                            // In the every-24-hours case the daily-at arrays only set how many
                            // sub-operations are made. Each one runs at the start hour, or at
                            // midnight when no start is set.
                            this.setExactTimes(builder, schedComp.isStartAt() ? schedComp.getStartAtHour() : "0", "0", "0", RepeatEveryTimeUnit.HOURS, 24, false);
                        }
                        else {

                            // A null repeat value is passed as 0. Weekly and monthly days are
                            // applied only in this exact-time path, not in the 24-hour path.
                            this.setExactTimes(builder, schedComp.getDailyAtHours()[i], schedComp.getDailyAtMinutes()[i], schedComp.getDailyAtSeconds()[i], schedComp.getRepeatEveryTimeUnit(), schedComp.getRepeatEveryVal()==null ? 0 : schedComp.getRepeatEveryVal(), schedComp.getEndsAtHour()!=null);

                            if(interval.equals(SchedulerInterval.MONTHLY)){

                                this.setMonth(schedComp, builder);
                            }

                            else if(interval.equals(SchedulerInterval.WEEKLY)){

                                this.setDays(schedComp, builder);
                            }
                        }

                        // Each pass builds its own operation from the builder as it stands, and
                        // that operation is kept in the list.
                        XpoScheduledOperation op = builder.buildXpoSchedOp(true);
                        schedOps.add(op);
                    }

                    MultiScheduledOperation multiOp = new MultiScheduledOperation(schedOps);
                    // The combined operation takes its details from the first sub-operation. An
                    // empty daily-at array makes get(0) throw IndexOutOfBoundsException.
                    multiOp.setDetails(schedOps.get(0).getDetails());

                    return multiOp;
                }
                // Not multi means no daily-at hours were given, so only every-24-hours has a time
                // of its own: the start hour.
                else if (dayInHours) {

                    // Single every-24-hours job: runs every day of every month at the start hour,
                    // or at "0".
                    this.updateDailyDefaults(builder);

                    this.setExactTimes(builder, schedComp.isStartAt() ? schedComp.getStartAtHour() : "0", "0", "0", RepeatEveryTimeUnit.HOURS, 24, false);
                }
            }
            else if (schedComp.getRepeatType().equals(SchedulerRepeatType.EVERY_X)) {

                // Every-X repeat. The start hour falls back to "0"; the end hour stays null unless
                // an end was chosen.
                this.updateDailyDefaults(builder);

                String startHStr = schedComp.isStartAt() ? schedComp.getStartAtHour() : ZERO_VALUE;
                String endHStr = schedComp.isEndAt() ? schedComp.getEndsAtHour() : null;

                // For seconds, the hour and minute intervals are both "1" and only the seconds
                // interval varies. For example 15 gives "15", 60 becomes "0", and 7 records an
                // error.
                if (schedComp.getRepeatEveryTimeUnit().equals(RepeatEveryTimeUnit.SECONDS)) {

                    builder.setHoursInterval("1");
                    builder.setMinutesInterval("1");
                    String secInterval = this.validateInterval(schedComp.getRepeatEveryVal(), "Seconds");
                    builder.setSecondsInterval(secInterval);
                }
                else if (schedComp.getRepeatEveryTimeUnit().equals(RepeatEveryTimeUnit.MINUTES)) {

                    // The repeat value is unboxed here, so a null value throws
                    // NullPointerException.
                    int mintInterval = schedComp.getRepeatEveryVal();
                    String minIntervalStr = this.validateInterval(mintInterval, "minutes");
                    builder.setHoursInterval("1");
                    builder.setMinutesInterval(minIntervalStr);
                }

                else if (schedComp.getRepeatEveryTimeUnit().equals(RepeatEveryTimeUnit.HOURS)) {

                    int nInterval = schedComp.getRepeatEveryVal();

                    // A repeat value of zero or less leaves the hours interval and hour list
                    // untouched.
                    if (nInterval > 0) {

                        // hoursToRun is the span the interval must divide; it stays 24 unless a
                        // valid start and end narrow it. A null hoursInDay means a plain interval
                        // with no explicit list of hours.
                        int hoursToRun = 24;
                        Integer[] hoursInDay=null;

                        // An explicit list of hours is built only for intervals above 1 hour when
                        // both a start and an end hour are given.
                        if (nInterval > 1 && startHStr != null && startHStr.length() > 0 && endHStr != null && endHStr.length() > 0) {

                            int hs = Integer.parseInt(startHStr);
                            int he = Integer.parseInt(endHStr);

                            // Equal start and end records an error, but processing goes on so that
                            // further errors are also collected.
                            if(hs == he){

                                this.appendError("Start time should be different than end time");
                            }

                            // Only a start before the end narrows the span. A start after the end
                            // (overnight) keeps hoursToRun at 24.
                            if (hs < he) {

                                hoursToRun = (he - hs);

                                // Example: start 8, end 20, every 3 gives hoursToRun 12, which
                                // divides by 3, so the list is 8, 11, 14, 17, 20. The end hour is
                                // included.
                                if (nInterval <= hoursToRun && hoursToRun % nInterval == 0) {

                                    List<Integer> hl = new ArrayList<>();

                                    for (int h = hs; h <= he; h += nInterval) {

                                        hl.add(new Integer(h));
                                    }

                                    hoursInDay = hl.toArray(new Integer[hl.size()]);
                                }
                            }
                        }

                        if (nInterval > 0) {

                            // Intervals over 24 are rejected, 24 is stored as "0", and others must
                            // divide the span. Start 8, end 18, every 4 gives 10 % 4 = 2, so an
                            // error. Without start and end, every 5 fails because 24 % 5 = 1.
                            if (nInterval > 24) {

                                this.appendError("Hours interval must be less than 24 hours");
                            }
                            else if (nInterval == 24) {

                                nInterval = 0;
                            }
                            else if (hoursToRun % nInterval != 0) {

                                this.appendError("Hours interval must be a divider of " + hoursToRun);
                            }
                        }

                        // hoursInDay may still be null here, which clears any earlier list on the
                        // builder.
                        builder.setHoursInDay(hoursInDay);
                        builder.setHoursInterval(String.valueOf(nInterval));
                    }
                }


                // An end hour without a start hour is an error, even though the end is still used
                // below.
                if (!schedComp.isStartAt() && schedComp.isEndAt()) {

                    this.appendError("If Stop at is set so Start at must be set as well");
                }

                // The seconds and minutes branches also set the hours interval to "1", so they
                // pass this test too when no start, or a start of "0", and no end are given.
                if ((!schedComp.isStartAt() || startHStr.equals(ZERO_VALUE)) && builder.getHoursInterval().equals("1") && !schedComp.isEndAt()) {

                    builder.setEveryHour(true);
                }

                // setMonth and setDays override the every-day defaults only when their arrays are
                // non-empty.
                if(interval.equals(SchedulerInterval.MONTHLY)){

                    this.setMonth(schedComp, builder);
                }

                else if(interval.equals(SchedulerInterval.WEEKLY)){

                    this.setDays(schedComp, builder);
                }

                builder.setHours(startHStr);
                builder.setHoursEnd(endHStr);
                // May also turn on the every-minute or every-hour flags. These flags are only ever
                // set to true, never cleared.
                this.setEveryXTime(builder, schedComp);
            }
        }

        // Raises every collected message together, including bad minute or second digits found
        // while splitting times.
        if(this.hasErrors()){

            throw new MiddlewareIllegalArgumentException(this.getErrorResults());
        }

        return builder.buildXpoSchedOp(true);
    }

    /**
     * Does nothing when no months are chosen. A day-in-month of 0 means every day of the chosen
     * months, which matches what getSchedulerComponent writes back when no day is stored.
     */
    private void setMonth(SchedulerComponent schedComp, JobBuilder builder){

        if(schedComp.getMonths() != null && schedComp.getMonths().length > 0){

            builder.setDayType("dayt");
            builder.setMonth(schedComp.getMonths());
            // The months array is known to be non-null here, so the all-month flag is true exactly
            // when 12 entries are chosen.
            builder.setAllMonth(schedComp.getMonths() != null && schedComp.getMonths().length == 12);//We have 12 months


            if (schedComp.getDayInAMonth()==0) {

                builder.setAllDayInMonth(true);
            }
            else {

                builder.setDayInMonth(new Integer[]{schedComp.getDayInAMonth()});
                builder.setAllDayInMonth(false);
            }
        }
    }

    /**
     * With no days chosen, the day type stays at whatever was set earlier, which is "dayt" in both
     * callers' paths.
     */
    private void setDays(SchedulerComponent schedComp, JobBuilder builder){

        if(schedComp.getDaysInAWeek() != null && schedComp.getDaysInAWeek().length > 0){

            builder.setDayType("dayw");//week
            builder.setDays(schedComp.getDaysInAWeek());
        }
    }

    /**
     * Returns null for a null operation. Multi operations are read through MultiJobBuilder;
     * exact-time jobs give DAILY_AT with aligned hour, minute and second arrays, and repeating
     * jobs give EVERY_X.
     */
    public SchedulerComponent getSchedulerComponent(XpoScheduledOperation xpoSchedOp, String modelId, SchedulerState state) throws Exception {

        SchedulerComponent result = null;

        if (xpoSchedOp != null) {

            JobBuilder builder = null;

            if (xpoSchedOp instanceof MultiScheduledOperation) {

                builder = new MultiJobBuilder(xpoSchedOp);

            } else {

                builder = new JobBuilder(xpoSchedOp);
            }

            // Loads the builder's fields from the operation. Every getter used below depends on
            // this call.
            builder.updateFromOp();

            result = new SchedulerComponent();
            // Only the core state "1" maps to ACTIVE; any other value maps to INACTIVE.
            result.setState(this.getState(builder.getState()));

            //Exact execution time
            if (!builder.isRepeat()) {

                result.setRepeatType(SchedulerRepeatType.DAILY_AT);
                String[] hours;
                String[] minutes;
                String[] seconds;

                //Multi
                if(xpoSchedOp instanceof MultiScheduledOperation){

                    // Each sub-operation is read through its own JobBuilder. Index i of the three
                    // arrays describes sub-operation i, which is the layout getCoreScheduler
                    // consumes.
                    MultiScheduledOperation xpoMultiSched = (MultiScheduledOperation)xpoSchedOp;

                    List<XpoScheduledOperation> schedOps = xpoMultiSched.getSchedOps();
                    hours = new String[schedOps.size()];
                    minutes = new String[schedOps.size()];
                    seconds = new String[schedOps.size()];

                    int index = 0;

                    for(XpoScheduledOperation xpoSubOp : schedOps){

                        JobBuilder subBuilder = new JobBuilder(xpoSubOp);
                        subBuilder.updateFromOp();

                        hours[index] = subBuilder.getHours();
                        minutes[index] = this.getExactTimesMinutes(subBuilder);
                        seconds[index] = this.getExactTimesSeconds(subBuilder);

                        index++;
                    }
                }

                //Single
                else{

                    hours = new String[1];
                    minutes = new String[1];
                    seconds = new String[1];

                    hours[0] = builder.getHours();
                    minutes[0] = this.getExactTimesMinutes(builder);
                    seconds[0] = this.getExactTimesSeconds(builder);
                }

                result.setDailyAtHours(hours);
                result.setDailyAtMinutes(minutes);
                result.setDailyAtSeconds(seconds);
            }

            //Run every X hours \ minutes \ seconds
            else {

                result.setRepeatType(SchedulerRepeatType.EVERY_X);

                // The start and end flags are set only when an hour string is present, so they
                // stay false otherwise.
                if (builder.getHours() != null && builder.getHours().length() > 0) {

                    result.setStartAtHour(builder.getHours());
                    result.setStartAt(true);
                }

                if (builder.getHoursEnd() != null && builder.getHoursEnd().length() > 0) {

                    result.setEndsAtHour(builder.getHoursEnd());
                    result.setEndAt(true);
                }

                String strSecIntrvl = builder.getSecondsInterval();
                String strMinIntrvl = builder.getMinutesInterval();
                String strHrIntrvl = builder.getHoursInterval();

                // Seconds is checked first because a seconds job also stores "1" as its minute and
                // hour intervals. Seconds "15", minutes "1", hours "1" gives SECONDS with value
                // 15. A non-numeric interval throws NumberFormatException. An hours interval
                // stored as "0" (24 hours when built) leaves the unit and value unset.
                if (strSecIntrvl != null && Integer.valueOf(strSecIntrvl) > 0) {

                    result.setRepeatEveryTimeUnit(RepeatEveryTimeUnit.SECONDS);
                    result.setRepeatEveryVal(Integer.valueOf(strSecIntrvl));
                }

                else if (strMinIntrvl != null && Integer.valueOf(strMinIntrvl) > 0) {

                    result.setRepeatEveryTimeUnit(RepeatEveryTimeUnit.MINUTES);
                    result.setRepeatEveryVal(Integer.valueOf(strMinIntrvl));
                }

                else if (strHrIntrvl != null && Integer.valueOf(strHrIntrvl) > 0) {

                    result.setRepeatEveryTimeUnit(RepeatEveryTimeUnit.HOURS);
                    result.setRepeatEveryVal(Integer.valueOf(strHrIntrvl));
                }
            }

            // Days of the week are copied whatever the interval is.
            result.setDaysInAWeek(builder.getDays());

            // allDays is only ever set to true here, never to false.
            if (builder.isAllDayInMonth()) {

                result.setAllDays(true);
            }

            /** interval**/

            result.setInterval(getSchedulerIntervalFromCore(builder, xpoSchedOp));
            // A missing day-in-month list maps to 0, which setMonth treats as every day.
            result.setDayInAMonth(builder.getDayInMonth() != null && builder.getDayInMonth().length > 0 ? builder.getDayInMonth()[0] : 0);
            result.setMonths(builder.getMonth());
        }

        return result;
    }

    public  void toggleSchedulerState(XpoScheduledOperation xpoScheduledOperation, SchedulerState state){

        // The core state string ("1" or "2") is parsed to the int the operation stores.
        xpoScheduledOperation.setState(Integer.parseInt(getCoreState(state)));
    }

    /**
     * Null and ACTIVE both give "1"; only INACTIVE gives "2".
     */
    public static String getCoreState(SchedulerState state) {

        String result = "1";

        if (state != null && state.equals(SchedulerState.INACTIVE)) {

            result = "2";
        }

        return result;
    }

    public static SchedulerState getState(String state) {

        SchedulerState result = SchedulerState.INACTIVE;

        if (state != null && state.equals("1")) {

            result = SchedulerState.ACTIVE;
        }

        return result;
    }

    /**
     * Integer form of the mapping above: 1 is active, and any other number is inactive.
     */
    public static SchedulerState getState(int state) {

        SchedulerState result = SchedulerState.INACTIVE;

        if (state == (1)) {

            result = SchedulerState.ACTIVE;
        }

        return result;
    }

    /**
     * Splits the minute and second into tens and units digits. Minute "45" gives "4" and "5";
     * minute "7" gives "0" and "7".
     */
    private void setExactTimes(JobBuilder builder, String hour, String minute, String second, RepeatEveryTimeUnit repTimeUnit, int repVal, boolean hasEndHour) {

        builder.setHours(hour);
        String minutTen = this.getTenValue(minute);
        String minutUnit = this.getUnitValue(minute);

        builder.setMinutesTen(minutTen);
        builder.setMinuteUnit(minutUnit);

        String secTen = this.getTenValue(second);
        String secUnit = this.getUnitValue(second);

        builder.setSecondTen(secTen);
        builder.setSecondUnit(secUnit);
    }

    /**
     * Rebuilds the minute as tens * 10 + units, so "4" and "5" give "45". If either digit is null
     * the result is "0"; a non-numeric digit throws NumberFormatException.
     */
    private String getExactTimesMinutes(JobBuilder builder) {

        String minute = ZERO_VALUE;
        String strMinTen = builder.getMinutesTen();
        String strMinUnit = builder.getMinuteUnit();

        if (strMinTen != null && strMinUnit != null) {

            int minTen = Integer.parseInt(strMinTen);
            int minUnit = Integer.parseInt(strMinUnit);
            int min = minTen*10 + minUnit;
            minute = String.valueOf(min);
        }

        return minute;
    }

    /**
     * Same rebuild as for minutes, applied to the second digits.
     */
    private String getExactTimesSeconds(JobBuilder builder) {

        String second = ZERO_VALUE;
        String strSecTen = builder.getSecondTen();
        String strSecUnit = builder.getSecondUnit();

        if (strSecTen != null && strSecUnit != null) {

            int secTen = Integer.valueOf(strSecTen);
            int secUnit = Integer.valueOf(strSecUnit);
            int sec = secTen*10 + secUnit;
            second = String.valueOf(sec);
        }

        return second;
    }

    /**
     * Repeats the same checks getOperationsCount times; only the daily-at minute changes between
     * passes. With a count of 0 no flag is set. For the MINUTES unit, dailyAtMinutes must have at
     * least that many entries.
     */
    private void setEveryXTime(JobBuilder builder, SchedulerComponent schedComp) {

        for (int i = 0; i < schedComp.getOperationsCount(); i++) {

            if (schedComp.getRepeatEveryTimeUnit().equals(RepeatEveryTimeUnit.MINUTES)) {

                // The every-minute flag needs a repeat of 1 minute and a daily-at minute whose
                // tens and units are both zero.
                if (schedComp.getRepeatEveryVal() == 1 && //one minute
                        this.getTenValue(schedComp.getDailyAtMinutes()[i]).equals(ZERO_VALUE) &&// zero tens digit of the minute
                        this.getUnitValue(schedComp.getDailyAtMinutes()[i]).equals(ZERO_VALUE)) // zero units digit of the minute
                {

                    builder.setEveryMinute(true);
                }
            }

            // The every-hour flag is set when no start hour exists at all, or when the start is
            // "0", the repeat is every 1 hour and an end hour is given.
            if (schedComp.getStartAtHour() == null || (schedComp.getStartAtHour().equals(ZERO_VALUE) &&
                    schedComp.getRepeatEveryTimeUnit().equals(RepeatEveryTimeUnit.HOURS) && //one hour
                    schedComp.getRepeatEveryVal() == 1 &&
                    schedComp.getEndsAtHour() != null ))

            {

                builder.setEveryHour(true);
            }
        }
    }

    /**
     * Checks a seconds or minutes interval against 60 and returns it as text. 20 gives "20", 60
     * gives "0", 0 passes as "0", 45 fails because 60 % 45 = 15, and 75 records an error but is
     * still returned.
     */
    private String validateInterval(int interval, String intervalType) {

        if (interval > 60) {

            this.appendError("{0} interval must be less than 60", intervalType);
        }

        else if (interval == 60) {

            interval = 0;
        }

        else if (interval != 0 && 60 % interval != 0) {

            this.appendError("{0} interval must be a divider of 60", intervalType);
        }

        return String.valueOf(interval);
    }


    /**
     * Returns the last decimal digit: "45" gives "5". Null and "0" give "0". Unparsable text
     * records an error and returns "0".
     */
    private String getUnitValue(String unitStr) {

        String unit = ZERO_VALUE;

        if (unitStr != null && !unitStr.equals(ZERO_VALUE)) {

            try {

                int nUnit = Integer.parseInt(unitStr);
                unit = String.valueOf(nUnit % 10);
            }
            catch (Exception e) {

                this.appendError("Invalid seconds/minutes Unit value ({0})", unitStr);
                log.error("Invalid seconds/minutes Unit value (" + unitStr + ")", e);
            }
        }

        return unit;
    }

    /**
     * Returns the value divided by 10: "45" gives "4" and "7" gives "0". Above 99 the result is
     * more than one digit, so "123" gives "12".
     */
    private String getTenValue(String tenStr) {

        String ten = ZERO_VALUE;

        if (tenStr != null && !tenStr.equals(ZERO_VALUE)) {

            try {

                int nTen = Integer.parseInt(tenStr);
                ten = String.valueOf(nTen / 10);
            }
            catch (Exception e) {

                this.appendError("Invalid seconds/minutes Ten value ({0})", tenStr);
                log.error("Invalid seconds/minutes Ten value (" + tenStr + ")", e);
            }
        }

        return ten;
    }

    private void updateBasicDefaults(JobBuilder builder) {

        // Cron mode with every minute and second digit at zero, and no start or end dates.
        builder.setCron(true);
        builder.setSimple(false);

        builder.setSecondTen(ZERO_VALUE);
        builder.setSecondUnit(ZERO_VALUE);

        builder.setMinutesTen(ZERO_VALUE);
        builder.setMinuteUnit(ZERO_VALUE);

        builder.setStartDate("");
        builder.setEndDate("");
    }

    /**
     * Every day of every month. Weekly and monthly choices override this afterwards.
     */
    private void updateDailyDefaults(JobBuilder builder) {

        builder.setDayType("dayt");
        builder.setAllDayInMonth(true);
        builder.setAllMonth(true);
    }

    /**
     * Classifies the loaded builder as MONTHLY, WEEKLY, DAILY or NEVER, checked in that order. A
     * null operation always gives NEVER, because each of the three other tests requires a non-null
     * operation.
     */
    private SchedulerInterval getSchedulerIntervalFromCore(JobBuilder builder, XpoScheduledOperation xpoSchedOp) {

        Integer[] days = null;
        Integer[] months = null;
        Integer[] hoursInDay = null;
        Integer[] minutesInHour = null;

        String h="", he="", m="", me="";
        String mt="", mu="";//minute ten and minute unit
        String met="", meu="";//minute ten and minute unit end time
        String st="", su="";// second ten and second unit

        String s="", ss="", si="";// CRON: second // second start // second interval
        String ms="", mi="";// CRON: minute // minute start // minute interval
        String hs="", hi="";// CRON: Hour // Hour start  // Hour interval
        String chi="";// Calc hour interval

        //days
        if (builder.isDayInWeek()) {

            days = builder.getDays();
        }

        else if (builder.isDayInMonth()) {

            days = builder.getDayInMonth();
            months = builder.getMonth();
        }

        //h, m, s now
        h = builder.getHours();
        he = builder.getHoursEnd();

        mt = builder.getMinutesTen();
        mu = builder.getMinuteUnit();
        m = mt + mu;

        met = builder.getMinutesTenEnd();
        meu = builder.getMinuteUnitEnd();

        st = su;
        s = su;

        me = (met!=null ? met : "0") + (meu!=null ? meu : "0");

        st = builder.getSecondTen();
        su = builder.getSecondUnit();

        //h, m, s interval
        si = builder.getSecondsInterval();
        mi = builder.getMinutesInterval();
        hi = builder.getHoursInterval();

        hoursInDay = builder.getHoursInDay();
        minutesInHour = builder.getMinutesInHour();

        // Chooses the first non-zero interval among seconds, minutes and hours. A null interval
        // is skipped.
        String repeatDailyValue = si != null && si.length() > 0 && !si.equals(ZERO_VALUE) ? si :
                mi != null && mi.length() > 0 && !mi.equals(ZERO_VALUE) ? mi :
                        hi != null && hi.length() > 0 && !hi.equals(ZERO_VALUE) ? hi : "";

        // With no stored interval, a list of at least two hours yields the gap between the first
        // two, so {8, 11, 14} gives "3". A single hour yields no interval.
        if(repeatDailyValue.length() == 0 && hoursInDay!=null && hoursInDay.length > 1){

            repeatDailyValue = String.valueOf(hoursInDay[1]-hoursInDay[0]);

            if(repeatDailyValue.length() > 0){

                chi = repeatDailyValue;
            }
        }

        boolean repeat = repeatDailyValue.length() > 0;

        // A month selection covering all months sets the all-month flag, so it is not classed as
        // monthly here.
        boolean monthly = builder.isDayInMonth() && !builder.isAllMonth() && xpoSchedOp !=null;

        boolean weekly = builder.isDayInWeek() && xpoSchedOp !=null;

        boolean hasInterval = (hi != null && hi.length() > 0 && !hi.equals(ZERO_VALUE)) ||
                (chi != null && chi.length() > 0 && !chi.equals(ZERO_VALUE)) ||
                (mi != null && mi.length() > 0 && !mi.equals(ZERO_VALUE)) ||
                (si != null && si.length() > 0 && !si.equals(ZERO_VALUE));

        // With an interval, a start counts only if the hour or a minute digit is non-zero. Without
        // one, the hour and both minute digits merely need to be present, even when they are "0".
        boolean dailyStart = hasInterval ?
                ((h != null && h.length() > 0 && !h.equals(ZERO_VALUE)) ||
                        (mt != null && mt.length() > 0 && !mt.equals(ZERO_VALUE)) ||
                        (mu != null && mu.length() > 0 && !mu.equals(ZERO_VALUE))) :
                //no interval then must have h m s
                h != null && h.length() > 0 && mt != null && mt.length() > 0 && mu != null && mu.length() > 0;

        if(!dailyStart){

            // An explicit hour list counts as both a start and a stop.
            dailyStart = hoursInDay != null && hoursInDay.length > 0;
        }

        boolean dailyStop = hasInterval && ((he != null && he.length() > 0 && !he.equals(ZERO_VALUE)) || (met != null && met.length() > 0 && !met.equals(ZERO_VALUE)) || (meu != null && meu.length() > 0 && !meu.equals(ZERO_VALUE)));

        if(!dailyStop){

            dailyStop = hoursInDay != null && hoursInDay.length > 0;
        }

        // Daily needs neither a month nor a week setting, plus a start, a stop or a repeat value.
        boolean daily = !monthly && !weekly && (dailyStart || dailyStop || repeat) && xpoSchedOp !=null;

        if(!dailyStart && !dailyStop){

            repeat = true;
        }

        if(monthly){

            return SchedulerInterval.MONTHLY;
        }

        if(weekly){

            return SchedulerInterval.WEEKLY;
        }

        if(daily){

            return SchedulerInterval.DAILY;
        }

        return SchedulerInterval.NEVER;
    }
}
