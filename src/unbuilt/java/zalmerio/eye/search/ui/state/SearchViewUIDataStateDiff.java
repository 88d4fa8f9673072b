/*
 * Describes what changed in the search view data for one response: an operation type string;
 * export, live, dashboard and collapse flags; the event wrappers to add and the event ids to
 * remove; a paging diff; and the source index, names, colours map and event count. It is the diff
 * that SearchViewUIDataResponse carries, and that class reports this diff's live flag. Fields are
 * stored as given, and only the two list adders do more than assign.
 */
package zalmerio.eye.search.ui.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;

public class SearchViewUIDataStateDiff {

    /**
     * Holds a string, not an enum, so any text is accepted; SearchViewUIDataResponse declares
     * "none", "replace" and "update" for it.
     */
    private String responseOperationType;
    private boolean isExport;
    private boolean isLive;
    private int dataType;
    /**
     * Null until set or first added to, like dataEventIdsToRemove, so readers of either getter
     * must allow for null.
     */
    private List<UISearchDataModelEventWrapper> dataEventsWrappers;
    private List<String> dataEventIdsToRemove;
    private SearchViewUIDataPagingStateDiff pagingDiff;
    private boolean dashboardAnalysisActive;
    private boolean allEventsCollapsed;
    private boolean isShowEventFullText = false;

    private boolean embeded;
    /**
     * Starts at -1 rather than 0 until set.
     */
    private int sourceIndex = -1;
    /**
     * Raw HashSet and HashMap types with no element types, so the compiler checks nothing about
     * their contents and readers must cast what they take out.
     */
    private HashSet sourceNames;
    private HashMap sourcesColorsMap;
    private long eventsCount = 0;

    public String getResponseOperationType() {
        return responseOperationType;
    }

    public void setResponseOperationType(String responseOperationType) {
        this.responseOperationType = responseOperationType;
    }

    public boolean isExport() {
        return isExport;
    }

    public void setExport(boolean isExportToPdf) {
        this.isExport = isExportToPdf;
    }

    public boolean isLive() {
        return isLive;
    }

    public void setLive(boolean isLive) {
        this.isLive = isLive;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public List<UISearchDataModelEventWrapper> getDataEventsWrappers() {
        return dataEventsWrappers;
    }

    public void setDataEventsWrappers(List<UISearchDataModelEventWrapper> dataEventsWrappers) {
        this.dataEventsWrappers = dataEventsWrappers;
    }

    /**
     * Creates the list on first use, so calls on a new diff succeed and keep their call order.
     */
    public void addDataEventsWrapper(UISearchDataModelEventWrapper dataEventsWrapper) {
        if (this.dataEventsWrappers == null) {
            this.dataEventsWrappers = new ArrayList<UISearchDataModelEventWrapper>();
        }
        this.dataEventsWrappers.add(dataEventsWrapper);
    }

    public List<String> getDataEventIdsToRemove() {
        return dataEventIdsToRemove;
    }

    public void setDataEventIdsToRemove(List<String> dataEventIdsToRemove) {
        this.dataEventIdsToRemove = dataEventIdsToRemove;
    }

    /**
     * Unlike addDataEventsWrapper, this does not create the list, so setDataEventIdsToRemove must
     * be given a list first or this call throws NullPointerException.
     */
    public void addDataEventIdToRemove(String dataEventIdToRemove) {
        this.dataEventIdsToRemove.add(dataEventIdToRemove);
    }

    public SearchViewUIDataPagingStateDiff getPagingDiff() {
        return pagingDiff;
    }

    public void setPagingDiff(SearchViewUIDataPagingStateDiff pagingDiff) {
        this.pagingDiff = pagingDiff;
    }

    public boolean isDashboardAnalysisActive() {
        return dashboardAnalysisActive;
    }

    public void setDashboardAnalysisActive(boolean dashboardAnalysisActive) {
        this.dashboardAnalysisActive = dashboardAnalysisActive;
    }

    public boolean isAllEventsCollapsed() {
        return allEventsCollapsed;
    }

    public void setAllEventsCollapsed(boolean allEventsCollapsed) {
        this.allEventsCollapsed = allEventsCollapsed;
    }

    public boolean isShowEventFullText() {
        return isShowEventFullText;
    }

    public void setShowEventFullText(boolean isShowEventFullText) {
        this.isShowEventFullText = isShowEventFullText;
    }

    public boolean isEmbeded() {
        return embeded;
    }

    public void setEmbeded(boolean embeded) {
        this.embeded = embeded;
    }

    public int getSourceIndex() {
        return sourceIndex;
    }

    public void setSourceIndex(int sourceIndex) {
        this.sourceIndex = sourceIndex;
    }

    public HashSet getSourceNames() {
        return sourceNames;
    }

    public void setSourceNames(HashSet sourceNames) {
        this.sourceNames = sourceNames;
    }

    public HashMap getSourcesColorsMap() {
        return sourcesColorsMap;
    }

    public void setSourcesColorsMap(HashMap sourcesColorsMap) {
        this.sourcesColorsMap = sourcesColorsMap;
    }

    public long getEventsCount() {
        return eventsCount;
    }

    public void setEventsCount(long eventsCount) {
        this.eventsCount = eventsCount;
    }

}
