/*
 * Holds search display preferences as a plain mutable bean: view modes, visibility toggles, event
 * density and result-limit defaults, each read and written through a getter and setter with no
 * validation or derived state. Nothing is initialized, so a fresh instance reads false for every
 * flag, 0 for the default limit, and null for every string and for the array.
 */
package zalmerio.middleware.bl.search.pojo;

public class SearchInfo {
    private String defaultDataViewMode;
    private boolean minimizedMode;
    private boolean includeColumnName;
    private boolean includeFtypes;
    private boolean hideSources;
    private String eventDensity;
    private String defaultDetailedView;
    private boolean sourceInfoOpened;
    /**
     * This is a primitive int, so an instance whose limit was never set reports 0 rather than
     * null, and callers cannot tell an unset limit from an explicit zero.
     */
    private int defaultLimitOfResult;
    /**
     * The limit options are kept as strings, not numbers, and nothing here parses them or checks
     * them against defaultLimitOfResult.
     */
    private String[] filterLimitsOfResult;

    public String getDefaultDataViewMode() {
        return defaultDataViewMode;
    }

    public void setDefaultDataViewMode(String defaultDataViewMode) {
        this.defaultDataViewMode = defaultDataViewMode;
    }

    public boolean isMinimizedMode() {
        return minimizedMode;
    }

    public void setMinimizedMode(boolean minimizedMode) {
        this.minimizedMode = minimizedMode;
    }

    public boolean isIncludeColumnName() {
        return includeColumnName;
    }

    public void setIncludeColumnName(boolean includeColumnName) {
        this.includeColumnName = includeColumnName;
    }

    public boolean isIncludeFtypes() {
        return includeFtypes;
    }

    public void setIncludeFtypes(boolean includeFtypes) {
        this.includeFtypes = includeFtypes;
    }

    public boolean isHideSources() {
        return hideSources;
    }

    public void setHideSources(boolean hideSources) {
        this.hideSources = hideSources;
    }

    public String getEventDensity() {
        return eventDensity;
    }

    public void setEventDensity(String eventDensity) {
        this.eventDensity = eventDensity;
    }

    public String getDefaultDetailedView() {
        return defaultDetailedView;
    }

    public void setDefaultDetailedView(String defaultDetailedView) {
        this.defaultDetailedView = defaultDetailedView;
    }

    public int getDefaultLimitOfResult() {
        return defaultLimitOfResult;
    }

    public void setDefaultLimitOfResult(int defaultLimitOfResult) {
        this.defaultLimitOfResult = defaultLimitOfResult;
    }

    /**
     * Returns the stored array itself, so a caller that edits its elements changes this object's
     * state. The setter likewise keeps the caller's array rather than a copy.
     */
    public String[] getFilterLimitsOfResult() {
        return filterLimitsOfResult;
    }

    public void setFilterLimitsOfResult(String[] filterLimitsOfResult) {
        this.filterLimitsOfResult = filterLimitsOfResult;
    }

    public boolean isSourceInfoOpened() {
        return sourceInfoOpened;
    }

    public void setSourceInfoOpened(boolean sourceInfoOpened) {
        this.sourceInfoOpened = sourceInfoOpened;
    }
}
