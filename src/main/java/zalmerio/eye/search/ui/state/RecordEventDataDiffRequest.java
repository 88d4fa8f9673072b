/*
 * Record-view diff request that adds record rendering inputs to the shared event request. These
 * are log info, a time window, knowledge and dashboard flags, date strings, character limits,
 * full-text and collapse flags, source names and colors, color-marking filters and a time zone.
 * Setters store values as given with no checks. Getters hand back the stored references, so sets
 * and maps are shared with the caller rather than copied.
 */
package zalmerio.eye.search.ui.state;

import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.search.SearchResultLogInfo;

public class RecordEventDataDiffRequest extends EventDataDiffRequest{
    
    private SearchResultLogInfo logInfo;


    /**
     * Start and end are stored independently; both default to 0 and nothing checks that start
     * precedes end.
     */
    private long startTime;
    private long endTime;
    private boolean processKnowledge;
    private boolean dashboardValid;
    private boolean dashboardAnalysisActiveInModel;
    private String analyticsH;
    

    /**
     * The date strings start empty rather than null, so reading them before a setter runs gives
     * empty text; a setter can still store null.
     */
    private String minDateString = "";
    private String maxDateString = "";
    /**
     * The three character limits default to 0 and accept any int, negatives included.
     */
    private int maxCharsPerEvent;
    private int maxCharsPerColumn;
    private int maxCharsPerColumnFullText;
    
    private boolean allowDisplayFullText = false;
    
    private boolean allEventsCollapsed;
    
    
    /**
     * The single source name is kept apart from the sourceNames set; neither is derived from the
     * other.
     */
    private String sourceName;

    /**
     * The set and the colors map are raw types, so element types are not checked here and show up
     * only where a reader casts them.
     */
    private HashSet sourceNames;
    private HashMap sourcesColorsMap;
    /**
     * Filters are keyed by String, and the map and its FilterCollection values are held by
     * reference.
     */
    private HashMap<String, FilterCollection> colorMarkingFilters;
    /**
     * Color marking for formatting stays off until set.
     */
    private boolean useColorMarkingForFormatting = false;
    /**
     * Stays null until set; this class gives a null zone no meaning of its own.
     */
    private TimeZone timeZone = null;
    
    public SearchResultLogInfo getLogInfo(){
        return logInfo;
    }
    public void setLogInfo(SearchResultLogInfo logInfo){
        this.logInfo = logInfo;
    }
    public long getStartTime(){
        return startTime;
    }
    public void setStartTime(long startTime){
        this.startTime = startTime;
    }
    public long getEndTime(){
        return endTime;
    }
    public void setEndTime(long endTime){
        this.endTime = endTime;
    }
    public boolean isProcessKnowledge(){
        return processKnowledge;
    }
    public void setProcessKnowledge(boolean processKnowledge){
        this.processKnowledge = processKnowledge;
    }
    public boolean isDashboardValid(){
        return dashboardValid;
    }
    public void setDashboardValid(boolean dashboardValid){
        this.dashboardValid = dashboardValid;
    }
    public boolean isDashboardAnalysisActiveInModel(){
        return dashboardAnalysisActiveInModel;
    }
    public void setDashboardAnalysisActiveInModel(boolean dashboardAnalysisActiveInModel){
        this.dashboardAnalysisActiveInModel = dashboardAnalysisActiveInModel;
    }
    public String getAnalyticsH(){
        return analyticsH;
    }
    public void setAnalyticsH(String analyticsH){
        this.analyticsH = analyticsH;
    }
    public String getMinDateString(){
        return minDateString;
    }
    public void setMinDateString(String minDateString){
        this.minDateString = minDateString;
    }
    public String getMaxDateString(){
        return maxDateString;
    }
    public void setMaxDateString(String maxDateString){
        this.maxDateString = maxDateString;
    }
    public int getMaxCharsPerEvent(){
        return maxCharsPerEvent;
    }
    public void setMaxCharsPerEvent(int maxCharsPerEvent){
        this.maxCharsPerEvent = maxCharsPerEvent;
    }
    public int getMaxCharsPerColumn(){
        return maxCharsPerColumn;
    }
    public void setMaxCharsPerColumn(int maxCharsPerColumn){
        this.maxCharsPerColumn = maxCharsPerColumn;
    }
    public int getMaxCharsPerColumnFullText(){
        return maxCharsPerColumnFullText;
    }
    public void setMaxCharsPerColumnFullText(int maxCharsPerColumnFullText){
        this.maxCharsPerColumnFullText = maxCharsPerColumnFullText;
    }
    public boolean isAllowDisplayFullText(){
        return allowDisplayFullText;
    }
    public void setAllowDisplayFullText(boolean allowDisplayFullText){
        this.allowDisplayFullText = allowDisplayFullText;
    }
    public boolean isAllEventsCollapsed(){
        return allEventsCollapsed;
    }
    public void setAllEventsCollapsed(boolean allEventsCollapsed){
        this.allEventsCollapsed = allEventsCollapsed;
    }
    public String getSourceName(){
        return sourceName;
    }
    public void setSourceName(String sourceName){
        this.sourceName = sourceName;
    }
    /**
     * Returns the held set itself, so caller changes reach this request.
     */
    public HashSet getSourceNames(){
        return sourceNames;
    }
    public void setSourceNames(HashSet sourceNames){
        this.sourceNames = sourceNames;
    }
    /**
     * Returns the held map itself, not a copy.
     */
    public HashMap getSourcesColorsMap(){
        return sourcesColorsMap;
    }
    public void setSourcesColorsMap(HashMap sourcesColorsMap){
        this.sourcesColorsMap = sourcesColorsMap;
    }
    /**
     * Returns the held filters map itself, not a copy.
     */
    public HashMap<String, FilterCollection> getColorMarkingFilters(){
        return colorMarkingFilters;
    }
    public void setColorMarkingFilters(HashMap<String, FilterCollection> colorMarkingFilters){
        this.colorMarkingFilters = colorMarkingFilters;
    }
    public boolean isUseColorMarkingForFormatting(){
        return useColorMarkingForFormatting;
    }
    public void setUseColorMarkingForFormatting(boolean useColorMarkingForFormatting){
        this.useColorMarkingForFormatting = useColorMarkingForFormatting;
    }
    public TimeZone getTimeZone(){
        return timeZone;
    }
    public void setTimeZone(TimeZone timeZone){
        this.timeZone = timeZone;
    }

}
