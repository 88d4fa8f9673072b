/*
 * A mutable bean, serialized with Jackson, that describes when a scheduled job runs. It holds an
 * interval kind and a repeat mode, either every N time units or at listed daily times. It also
 * holds optional start and end hours and choices of months, weekdays and day of month.
 * JsonProperty gives the boolean flags "is"-prefixed JSON names on both read and write. The multi
 * flag and the operation count are not stored: both are derived from the dailyAtHours array.
 */
package zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.enums.SchedulerRepeatType;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.enums.SchedulerState;

public class SchedulerComponent {

    private SchedulerInterval interval;
    /**
     * Boxed so it can stay null until a repeat count is given.
     */
    private Integer repeatEveryVal;
    private RepeatEveryTimeUnit repeatEveryTimeUnit;
    private String startAtHour;
    private String endsAtHour;
    private boolean isStartAt;
    private boolean isEndAt;
    private boolean useParents;
    private SchedulerRepeatType repeatType;
    /**
     * Hours, minutes and seconds are kept in three separate string arrays; only the hours array
     * feeds isMulti and getOperationsCount.
     */
    private String[] dailyAtHours;
    private String[] dailyAtMinutes;
    private String[] dailyAtSeconds;
    private Integer[] months;
    private Integer[] daysInAWeek;
    private boolean allDays;
    /**
     * Boxed, so the setter can store null, though the constructor starts it at 0.
     */
    private Integer dayInAMonth;
    private SchedulerState state;

    /**
     * Defaults give an interval of NEVER, every-X repeat in minutes with no count, start enabled
     * at hour "0", and day-in-month 0. The end hour, the arrays and the state stay null, and the
     * other booleans stay false.
     */
    public SchedulerComponent(){
        interval = SchedulerInterval.NEVER;
        repeatEveryVal = null;
        repeatEveryTimeUnit = RepeatEveryTimeUnit.MINUTES;
        repeatType = SchedulerRepeatType.EVERY_X;
        startAtHour = "0";
        isStartAt = true;
        dayInAMonth = 0;
    }
    public SchedulerInterval getInterval() {
        return interval;
    }
    public void setInterval(SchedulerInterval interval) {
        this.interval = interval;
    }
    public Integer getRepeatEveryVal() {
        return repeatEveryVal;
    }
    public void setRepeatEveryVal(Integer repeatEveryVal) {
        this.repeatEveryVal = repeatEveryVal;
    }
    public RepeatEveryTimeUnit getRepeatEveryTimeUnit() {
        return repeatEveryTimeUnit;
    }
    public void setRepeatEveryTimeUnit(RepeatEveryTimeUnit repeatEveryTimeUnit) {
        this.repeatEveryTimeUnit = repeatEveryTimeUnit;
    }
    public String getStartAtHour() {
        return startAtHour;
    }
    public void setStartAtHour(String startAtHour) {
        this.startAtHour = startAtHour;
    }
    public String getEndsAtHour() {
        return endsAtHour;
    }
    public void setEndsAtHour(String endsAtHour) {
        this.endsAtHour = endsAtHour;
    }
    public String[] getDailyAtHours() {
        return dailyAtHours;
    }
    public void setDailyAtHours(String[] dailyAtHours) {
        this.dailyAtHours = dailyAtHours;
    }
    public String[] getDailyAtMinutes() {
        return dailyAtMinutes;
    }
    public void setDailyAtMinutes(String[] dailyAtMinutes) {
        this.dailyAtMinutes = dailyAtMinutes;
    }
    public String[] getDailyAtSeconds() {
        return dailyAtSeconds;
    }
    public void setDailyAtSeconds(String[] dailyAtSeconds) {
        this.dailyAtSeconds = dailyAtSeconds;
    }
    public Integer[] getDaysInAWeek() {
        return daysInAWeek;
    }
    public void setDaysInAWeek(Integer[] daysInAWeek) {
        this.daysInAWeek = daysInAWeek;
    }
    public Integer[] getMonths() {
        return months;
    }
    public void setMonths(Integer[] months) {
        this.months = months;
    }
    /**
     * True only when at least one daily hour is set. For example, dailyAtHours of {"8","20"} gives
     * true, while null or an empty array gives false.
     */
    @JsonProperty("isMulti")
    public boolean isMulti() {
        return dailyAtHours != null && dailyAtHours.length > 0;
    }
    /**
     * Gives Jackson a setter for isMulti but discards the value, because the flag is always
     * recomputed from dailyAtHours.
     */
    @JsonProperty("isMulti")
    public void setMulti(boolean isMulti) {
    }
    public SchedulerRepeatType getRepeatType() {
        return repeatType;
    }
    public void setRepeatType(SchedulerRepeatType repeatType) {
        this.repeatType = repeatType;
    }
    @JsonProperty("isAllDays")
    public boolean isAllDays() {
        return allDays;
    }
    @JsonProperty("isAllDays")
    public void setAllDays(boolean allDays) {
        this.allDays = allDays;
    }
    /**
     * Counts the daily hours, or 0 when the array is null; JsonIgnore keeps this derived count out
     * of the JSON.
     */
    @JsonIgnore
    public int getOperationsCount(){
        return dailyAtHours == null ? 0 : dailyAtHours.length;
    }
    @JsonProperty("isStartAt")
    public boolean isStartAt() {
        return isStartAt;
    }
    @JsonProperty("isStartAt")
    public void setStartAt(boolean isStartAt) {
        this.isStartAt = isStartAt;
    }
    @JsonProperty("isEndAt")
    public boolean isEndAt() {
        return isEndAt;
    }
    @JsonProperty("isEndAt")
    public void setEndAt(boolean isEndAt) {
        this.isEndAt = isEndAt;
    }
    public Integer getDayInAMonth() {
        return dayInAMonth;
    }
    public void setDayInAMonth(Integer dayInAMonth) {
        this.dayInAMonth = dayInAMonth;
    }
    public SchedulerState getState() {
        return state;
    }
    public void setState(SchedulerState state) {
        this.state = state;
    }
    public boolean isUseParents() {
        return useParents;
    }
    public void setUseParents(boolean useParents) {
        this.useParents = useParents;
    }
}
