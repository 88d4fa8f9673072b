/*
 * Holds two int keys, calendarKey and previousCalendarKey, a dateFormatKey string, and an int
 * valueAddition. All four are plain mutable fields exposed through getters and setters, with no
 * checks or logic.
 */
package zalmerio.eye.util;

public class CalendarKey {

    private String dateFormatKey;

    private int calendarKey, valueAddition;

    private int previousCalendarKey;

    /**
     * valueAddition starts at 0 here.
     */
    public CalendarKey(int calendarKey, int previousCalendarKey,
            String dateFormatKey) {
        this.calendarKey = calendarKey;
        this.previousCalendarKey = previousCalendarKey;
        this.dateFormatKey = dateFormatKey;
        this.valueAddition = 0;
    }

    /**
     * Same as the three-argument constructor, but valueAddition is supplied by the caller instead
     * of defaulting to 0.
     */
    public CalendarKey(int calendarKey, int previousCalendarKey,
            String dateFormatKey, int valueAddition) {
        this.calendarKey = calendarKey;
        this.previousCalendarKey = previousCalendarKey;
        this.dateFormatKey = dateFormatKey;
        this.valueAddition = valueAddition;
    }

    public int getCalendarKey() {
        return this.calendarKey;
    }

    public void setCalendarKey(int calendarKey) {
        this.calendarKey = calendarKey;
    }

    public int getPreviousCalendarKey() {
        return this.previousCalendarKey;
    }

    public void setPreviousCalendarKey(int previousCalendarKey) {
        this.previousCalendarKey = previousCalendarKey;
    }

    public String getDateFormatKey() {
        return this.dateFormatKey;
    }

    public void setDateFormatKey(String dateFormatKey) {
        this.dateFormatKey = dateFormatKey;
    }

    public int getValueAddition() {
        return this.valueAddition;
    }

    public void setValueAddition(int valueAddition) {
        this.valueAddition = valueAddition;
    }
}
