/*
 * Combines per-log metadata into one records-level meta, storing each log's meta under its log id.
 * From these it builds a merged column list, forwards updateColumns, and gathers every known
 * column. A separate array of column formats is indexed by lower-cased column name for lookup.
 * Merging runs only while the own column array is still null, so logs added after a successful
 * merge do not change it.
 */
package zalmerio.eye.search.data.impl.records;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.SearchResultLogInfo;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.format.SearchDataFormat;

public class SearchDataModelRecordsMeta extends SearchDataModelMeta {

    private static final long serialVersionUID = 5949902420427196909L;

    /**
     * This is a HashMap, so the order in which logs are visited is unspecified. That order decides
     * which log's column wins a name clash during merging.
     */
    protected HashMap<String, SearchDataModelMeta> logIdsToMeta = new HashMap<String, SearchDataModelMeta>();

    protected SearchDataMetaColumnInfo columnsFormats[] = null;

    protected HashMap<String, SearchDataFormat> namesToFormats = new HashMap<String, SearchDataFormat>();

    public SearchDataModelRecordsMeta() {
    }

    public void addLogMetaInfo(LinearBrowsingManager lbm) {
        addLogMetaInfo(lbm, null);
    }

    /**
     * A null manager, or one for which no meta can be built, is ignored. Otherwise the meta is
     * stored under the manager's id.
     */
    public void addLogMetaInfo(LinearBrowsingManager lbm, SearchResultLogInfo logInfo) {

        if (lbm != null) {
            SearchDataModelMeta logMeta = SearchResultRecordsModelHelper.createLogMeta(lbm, logInfo);
            if (logMeta != null) {
                addLogSearchDataModelMeta(lbm.getId(), logMeta);
            }
        }
    }

    public void addLogSearchDataModelMeta(String logId, SearchDataModelMeta meta) {
        // Null ids or metas are dropped, and a second meta for the same id replaces the first.
        if (logId != null && meta != null) {
            logIdsToMeta.put(logId, meta);
        }
    }

    public SearchDataModelMeta getLogSearchDataModelMeta(String logId) {
        return logIdsToMeta.get(logId);
    }

    public void removeLogSearchDataModelMeta(String logId) {
        logIdsToMeta.remove(logId);
    }

    public SearchDataMetaColumnInfo[] getColumnsFormats() {
        return columnsFormats;
    }

    public void setColumnsFormats(SearchDataMetaColumnInfo columnsFormats[]) {

        this.columnsFormats = columnsFormats;
        // The index is rebuilt from scratch each time, so formats from a previous array never
        // linger.
        namesToFormats.clear();

        if (columnsFormats != null) {
            for (int i = 0; i < columnsFormats.length; i++) {
                SearchDataMetaColumnInfo searchDataMetaColumnInfo = columnsFormats[i];
                // Entries without a format are left out of the index. A later entry whose name
                // differs only in case overwrites an earlier one. Each entry must be non-null, and
                // an entry that has a format must have a non-null name.
                if (searchDataMetaColumnInfo.getColumnFormat() != null)
                    namesToFormats.put(searchDataMetaColumnInfo.getColumnName().toLowerCase(),
                            searchDataMetaColumnInfo.getColumnFormat());
            }
        }
    }

    public SearchDataFormat getColumnFormat(SearchDataMetaQuery metaQuery) {
        // Returns null when the query or its column name is missing.
        if (metaQuery != null && metaQuery.getColumnName() != null) {
            return getColumnFormat(metaQuery.getColumnName());
        } else {
            return null;
        }
    }

    /**
     * The lookup is lower-cased to match the keys setColumnsFormats stores.
     */
    public SearchDataFormat getColumnFormat(String columnName) {
        return columnName == null ? null : namesToFormats.get(columnName.toLowerCase());
    }

    public HashMap getLogIdsToMeta() {
        return logIdsToMeta;
    }

    @Override
    public void updateColumns(SearchComputationColumnInfo columns[]) {
        // Once this meta has its own columns it handles the update itself. Before that, the update
        // is passed to every per-log meta instead.
        if ((this.getColumnsCount() > 0)) {
            super.updateColumns(columns);
        } else {
            for (Iterator iterator = logIdsToMeta.values().iterator(); iterator.hasNext(); ) {
                SearchDataModelMeta logMeta = (SearchDataModelMeta) iterator.next();
                logMeta.updateColumns(columns);
            }
        }
    }

    public void createMergedColumns() {
        createMergedColumns(false);
    }

    public void createMergedColumns(boolean addMeta) {

        // Nothing happens if columns already exist, so the merge succeeds at most once.
        if (columns == null) {
            Iterator<SearchDataModelMeta> it = logIdsToMeta.values().iterator();

            SearchDataModelMeta meta = null;
            SearchDataMetaColumnInfo tmpColumns[] = null;
            HashSet<String> mergedColumnsNames = new HashSet<String>();
            List<SearchDataMetaColumnInfo> mergedColumns = new ArrayList<SearchDataMetaColumnInfo>();

            // The Log, Server and AppTags columns map to the Log, Host and Apps extra-data keys
            // and take the first three positions.
            if (addMeta) {
                SearchDataMetaColumnInfo info = new SearchDataMetaColumnInfo(
                        "Log", "string",
                        "");
                info.setRealName(SearchConstants.getExtDataKey("Log"));
                mergedColumns.add(info);

                info = new SearchDataMetaColumnInfo("Server",
                        "string", "");
                info.setRealName(SearchConstants.getExtDataKey("Host"));
                mergedColumns.add(info);

                info = new SearchDataMetaColumnInfo("AppTags",
                        "string", "");
                info.setRealName(SearchConstants.getExtDataKey("Apps"));
                mergedColumns.add(info);

            }

            while (it.hasNext()) {
                meta = it.next();
                tmpColumns = meta.getColumns();
                if (tmpColumns != null) {
                    SearchDataMetaColumnInfo tmpColumn = null;
                    String tmpColumnName = null;
                    for (int i = 0; i < tmpColumns.length; i++) {
                        tmpColumn = tmpColumns[i];
                        tmpColumnName = tmpColumn.getColumnName();

                        // Names are compared lower-cased, so the first log to list a name wins.
                        // For example, with two logs listing [Date, Msg] and [date, Level], the
                        // first visited first gives [Date, Msg, Level], and the second visited
                        // first gives [date, Level, Msg].
                        if (!mergedColumnsNames.contains(tmpColumnName.toLowerCase())) {

                            // with several logs the date column goes first
                            if (logIdsToMeta.size() > 1 && tmpColumnName.toLowerCase().equals("date")) {
                                // Insertion at index 0 also puts date ahead of the Log, Server and
                                // AppTags columns when addMeta is set.
                                mergedColumns.add(0, tmpColumn);
                            } else {
                                mergedColumns.add(tmpColumn);
                            }

                            mergedColumnsNames.add(tmpColumnName.toLowerCase());
                        }
                    }
                }
            }

            // If no columns were collected, columns stays null and a later call tries again.
            if (mergedColumns.size() > 0) {
                columns = new SearchDataMetaColumnInfo[mergedColumns.size()];
                for (int i = 0; i < columns.length; i++) {
                    columns[i] = mergedColumns.get(i);
                }
            }
        }
    }

    @Override
    public Collection<SearchDataMetaColumnInfo> getAllColumns() {

        // Returns null rather than an empty list when no logs are registered. It returns an empty
        // list when logs exist but none has columns.
        if (MapUtils.isEmpty(logIdsToMeta)) {
            return null;
        }

        List<SearchDataMetaColumnInfo> allColumnInfo = new ArrayList<>();
        Set<String> knownColumns = new HashSet<>();

        SearchDataModelMeta currMeta;
        for (Iterator iterator = logIdsToMeta.values().iterator(); iterator.hasNext(); ) {
            currMeta = (SearchDataModelMeta) iterator.next();

            Collection<SearchDataMetaColumnInfo> allColumnsForOneLog = currMeta.getAllColumns();

            if (CollectionUtils.isEmpty(allColumnsForOneLog)) {
                continue;
            }

            for (SearchDataMetaColumnInfo searchDataMetaColumnInfo : allColumnsForOneLog) {
                // Unlike createMergedColumns, this detects duplicates by exact, case-sensitive
                // name, so "Date" and "date" both survive. The first occurrence across the visited
                // logs is kept.
                if (!knownColumns.contains(searchDataMetaColumnInfo.getColumnName())) {
                    knownColumns.add(searchDataMetaColumnInfo.getColumnName());
                    allColumnInfo.add(searchDataMetaColumnInfo);
                }
            }
        }

        return allColumnInfo;

    }
}
