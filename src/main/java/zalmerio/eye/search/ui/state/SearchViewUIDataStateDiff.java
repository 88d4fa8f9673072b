/*
 * Holds the changes computed for one refresh of the search view's data: event wrappers to add,
 * event ids to remove, a paging diff, and display flags and source details. Every field has a
 * plain getter and setter, and the two lists can also be built one element at a time by add
 * methods that create an ArrayList on first use. Getters hand back the stored references, so a
 * caller that changes a returned list or map changes this object as well.
 */
package zalmerio.eye.search.ui.state;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;

public class SearchViewUIDataStateDiff {

  private String responseOperationType;
  private boolean isExport;
  private boolean isLive;
  private int dataType;
  /**
   * Null until setDataEventsWrappers or addDataEventsWrapper is called, so getDataEventsWrappers
   * returns null for a diff that added nothing.
   */
  private List<UISearchDataModelEventWrapper> dataEventsWrappers;
  /**
   * Null until set or until the first addDataEventIdToRemove call, so readers see null, not an
   * empty list, when nothing is removed.
   */
  private List<String> dataEventIdsToRemove;
  private SearchViewUIDataPagingStateDiff pagingDiff;
  private boolean dashboardAnalysisActive;
  private boolean allEventsCollapsed;
  private boolean isShowEventFullText = false;
  private boolean embeded;
  /**
   * Starts at -1 and keeps that value until setSourceIndex is called; the setter stores any int
   * without a range check.
   */
  private int sourceIndex = -1;
  /**
   * Raw HashSet, so the element type is not checked at compile time and readers must cast what
   * they take out.
   */
  private HashSet sourceNames;
  /**
   * Raw HashMap, so key and value types are unchecked and readers cast entries themselves.
   */
  private HashMap sourcesColorsMap;


  /**
   * eventsCount starts at 0 and both dates at null; nothing here derives them from the event
   * lists, so they change only through their setters.
   */
  private long eventsCount = 0;
  private Date startTime = null;
  private Date endTime = null;

  public String getResponseOperationType() {
    return responseOperationType;
  }

  public void setResponseOperationType(String responseOperationType) {
    this.responseOperationType = responseOperationType;
  }

  public boolean isExport() {
    return isExport;
  }

  /**
   * Sets the single export flag for every export kind.
   */
  public void setExport(boolean isExport) {
    this.isExport = isExport;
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

  /**
   * Stores the reference as given; passing null clears the field, and the next
   * addDataEventsWrapper then starts a fresh list.
   */
  public void setDataEventsWrappers(List<UISearchDataModelEventWrapper> dataEventsWrappers) {
    this.dataEventsWrappers = dataEventsWrappers;
  }

  public void addDataEventsWrapper(UISearchDataModelEventWrapper dataEventsWrapper) {
    // Creates the list lazily on the first add; if a list was passed to the setter earlier, the
    // new wrapper is appended to that same list, so the caller's list grows too.
    if (dataEventsWrappers == null) {
      dataEventsWrappers = new ArrayList<UISearchDataModelEventWrapper>();
    }
    dataEventsWrappers.add(dataEventsWrapper);
  }

  public List<String> getDataEventIdsToRemove() {
    return dataEventIdsToRemove;
  }

  public void setDataEventIdsToRemove(List<String> dataEventIdsToRemove) {
    this.dataEventIdsToRemove = dataEventIdsToRemove;
  }

  public void addDataEventIdToRemove(String dataEventIdToRemove) {
    // Same lazy creation as for the wrappers: an ArrayList is made only when the first id arrives,
    // and duplicate ids are appended without a check.
    if (dataEventIdsToRemove == null) {
      dataEventIdsToRemove = new ArrayList<String>();
    }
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

  public Date getStartTime() {
    return startTime;
  }

  public void setStartTime(Date startTime) {
    this.startTime = startTime;
  }

  public Date getEndTime() {
    return endTime;
  }

  public void setEndTime(Date endTime) {
    this.endTime = endTime;
  }

}
