/*
 * Captures a search's current state: the raw and fancy search terms, a fixed interval with its
 * name, and an explicit range. The range is kept both as numeric start and end times and as
 * separate date and hour-minute strings, along with a date format. UISearchModel holds one of
 * these as its searchState. The class only stores values, and no field is derived from another.
 */
package zalmerio.middleware.bl.search.pojo;

public class SearchState {
    private String searchTerm;
    private String fancySearchTerm;
    private String fixedInterval;
    private String fixedIntervalName;
    /**
     * Both times start at -1 rather than 0, so a state whose range was never set reads -1.
     */
    private long startTime = -1;
    private long endTime = -1;
    /**
     * Date and hour-minute text are kept in four separate fields. Nothing here joins them or
     * checks them against startTime, endTime or dateFormat.
     */
    private String startDate;
    private String endDate;
    private String startHourMin;
    private String endHourMin;
    private boolean isUpdateOnlyTimeMenu;
    private String dateFormat;

    public String getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public String getFancySearchTerm() {
        return fancySearchTerm;
    }

    public void setFancySearchTerm(String fancySearchTerm) {
        this.fancySearchTerm = fancySearchTerm;
    }

    public String getFixedInterval() {
        return fixedInterval;
    }

    public void setFixedInterval(String fixedInterval) {
        this.fixedInterval = fixedInterval;
    }

    public String getFixedIntervalName() {
        return fixedIntervalName;
    }

    public void setFixedIntervalName(String fixedIntervalName) {
        this.fixedIntervalName = fixedIntervalName;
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

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getStartHourMin() {
        return startHourMin;
    }

    public void setStartHourMin(String startHourMin) {
        this.startHourMin = startHourMin;
    }

    public String getEndHourMin() {
        return endHourMin;
    }

    public void setEndHourMin(String endHourMin) {
        this.endHourMin = endHourMin;
    }

    /**
     * The accessors drop the field's "is" prefix from the property name, so the bean property is
     * updateOnlyTimeMenu.
     */
    public boolean isUpdateOnlyTimeMenu() {
        return isUpdateOnlyTimeMenu;
    }

    public void setUpdateOnlyTimeMenu(boolean updateOnlyTimeMenu) {
        isUpdateOnlyTimeMenu = updateOnlyTimeMenu;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }
}
