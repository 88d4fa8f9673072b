/*
 * Holds the results of a records search for a widget: the event wrappers given at construction,
 * per-log info keyed by log ID, column names with a lowercase lookup set, a date filter, a base
 * directory and a zoom flag. Every getLogInfo overload funnels into the four-argument form. That
 * form looks up the log ID and, by default, creates the info through SearchUtil and caches it when
 * it is absent.
 */
package zalmerio.eye.site.widgets.data.ui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.search.SearchResultLogInfo;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;

public class WidgetRecordsDataResult {
    /**
     * A raw map from log ID to SearchResultLogInfo. addLogInfo keys each entry by the info's own
     * getLogId, so a second info with the same ID replaces the first.
     */
    protected HashMap logsInfos = new HashMap();
    protected List<UISearchDataModelEventWrapper> searchResultEventWrappers = null;
    protected String[] columnNames = null;
    protected HashSet columnsSet = null;
    protected DateFilter timeFilter;
    protected String baseDirectory = "";
    protected boolean allowZoom = true;

    public WidgetRecordsDataResult(List<UISearchDataModelEventWrapper> searchResultEventWrappers) {
        this.searchResultEventWrappers = searchResultEventWrappers;
    }

    public HashMap getLogsInfos() {
        return logsInfos;
    }

    /**
     * Creates missing entries, passing no search string and isProcessKnowledge false.
     */
    public SearchResultLogInfo getLogInfo(String logId) {
        return getLogInfo(logId, true);
    }

    public SearchResultLogInfo getLogInfo(String logId, boolean createIfMissing) {
        return getLogInfo(logId, createIfMissing, null);
    }

    public SearchResultLogInfo getLogInfo(String logId, boolean createIfMissing, String searchString) {
        return getLogInfo(logId, createIfMissing, searchString, false);
    }

    /**
     * With createIfMissing false, an absent ID gives null. When creation returns null nothing is
     * cached, so the next call tries again. For example, getLogInfo("a") first creates and stores
     * an entry, and a later getLogInfo("a", true, "x") returns that cached entry and ignores its
     * search string.
     */
    public SearchResultLogInfo getLogInfo(String logId, boolean createIfMissing, String searchString, boolean isProcessKnowledge) {
        SearchResultLogInfo logInfo = (SearchResultLogInfo) logsInfos.get(logId);
        if (logInfo == null && createIfMissing) {
            logInfo = SearchUtil.createSearchResultLogInfo(logId, searchString, isProcessKnowledge);
            if (logInfo != null) {
                addLogInfo(logInfo);
            }
        }
        return logInfo;
    }

    public void setLogsInfos(HashMap logsInfos) {
        this.logsInfos = logsInfos;
    }

    public void addLogInfo(SearchResultLogInfo logInfo) {
        logsInfos.put(logInfo.getLogId(), logInfo);
    }

    public List getSearchResultEventWrappers() {
        return searchResultEventWrappers;
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    /**
     * Rebuilds columnsSet from lowercased names, so {"Time","Host"} gives {"time","host"} for
     * case-insensitive lookups. Passing null clears columnNames but keeps the previous set. A null
     * element throws NullPointerException.
     */
    public void setColumnNames(String[] columnNames) {
        this.columnNames = columnNames;
        if (columnNames != null) {
            columnsSet = new HashSet();
            for (int i = 0; i < columnNames.length; i++) {
                columnsSet.add(columnNames[i].toLowerCase());
            }
        }
    }

    public HashSet getColumnsSet() {
        return columnsSet;
    }

    public DateFilter getTimeFilter() {
        return timeFilter;
    }

    public void setTimeFilter(DateFilter timeFilter) {
        this.timeFilter = timeFilter;
    }

    public String getBaseDirectory() {
        return baseDirectory;
    }

    /**
     * baseDirectory starts as an empty string rather than null, and this stores whatever it is
     * given, null included.
     */
    public void setBaseDirectory(String baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    public boolean isAllowZoom() {
        return allowZoom;
    }

    public void setAllowZoom(boolean allowZoom) {
        this.allowZoom = allowZoom;
    }
}
