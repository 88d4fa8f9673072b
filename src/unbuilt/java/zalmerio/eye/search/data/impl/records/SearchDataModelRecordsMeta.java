/*
 * Holds column meta for several logs, keyed by log id, plus column formats indexed by lower-cased
 * column name. The top-level columns are either empty, in which case column updates go to each
 * per-log meta, or filled once by createMergedColumns. The merged columns are a case-insensitive
 * union of the per-log columns, optionally led by the Log, Server and AppTags columns.
 */
package zalmerio.eye.search.data.impl.records;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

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
     * Read by record events through the log id of their record.
     */
    protected HashMap<String, SearchDataModelMeta> logIdsToMeta = new HashMap<String, SearchDataModelMeta>();

    protected SearchDataMetaColumnInfo[] columnsFormats = null;

    /**
     * Rebuilt from columnsFormats on every setColumnsFormats call, and never updated on its own.
     */
    protected HashMap<String, SearchDataFormat> namesToFormats = new HashMap<String, SearchDataFormat>();

    public SearchDataModelRecordsMeta() {
    }

    public void addLogMetaInfo(LinearBrowsingManager lbm) {
        addLogMetaInfo(lbm, null);
    }


    /**
     * The per-log meta is registered under the manager's id. A null manager, or a null meta from
     * createLogMeta, adds nothing.
     */
    public void addLogMetaInfo(LinearBrowsingManager lbm, SearchResultLogInfo logInfo) {
        if (lbm != null) {
            SearchDataModelMeta logMeta = SearchResultRecordsModelHelper.createLogMeta(lbm, logInfo);
            if (logMeta != null) {
                addLogSearchDataModelMeta(lbm.getId(), logMeta);
            }
        }
    }

    /**
     * Null ids or metas are ignored, and an existing id has its meta replaced.
     */
    public void addLogSearchDataModelMeta(String logId, SearchDataModelMeta meta) {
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

    /**
     * @return the columnsFormats
     */
    public SearchDataMetaColumnInfo[] getColumnsFormats() {
        return columnsFormats;
    }

    /**
     * @param columnsFormats the columnsFormats to set
     */
    public void setColumnsFormats(SearchDataMetaColumnInfo[] columnsFormats) {
        this.columnsFormats = columnsFormats;
        // The index is cleared first so that formats from an earlier array do not linger. Only
        // entries with a format are indexed, and when two share a name, the later one wins.
        this.namesToFormats.clear();

        if (columnsFormats != null) {
            for (int i = 0; i < columnsFormats.length; i++) {
                SearchDataMetaColumnInfo searchDataMetaColumnInfo = columnsFormats[i];
                if (searchDataMetaColumnInfo.getColumnFormat() != null) {
                    namesToFormats.put(searchDataMetaColumnInfo.getColumnName().toLowerCase(), searchDataMetaColumnInfo.getColumnFormat());
                }
            }
        }
    }

    /**
     * A null query or column name yields null.
     */
    public SearchDataFormat getColumnFormat(SearchDataMetaQuery metaQuery) {
        if (metaQuery != null && metaQuery.getColumnName() != null) {
            return getColumnFormat(metaQuery.getColumnName());
        }

        return null;
    }

    /**
     * The lookup is lower-cased to match the stored keys.
     */
    public SearchDataFormat getColumnFormat(String columnName) {
        return columnName == null ? null : namesToFormats.get(columnName.toLowerCase());
    }

    public HashMap getLogIdsToMeta() {
        return logIdsToMeta;
    }

    @Override
    public void updateColumns(SearchComputationColumnInfo[] columns) {
        // With merged columns present, only those are updated. Otherwise every per-log meta
        // receives the same columns.
        if (getColumnsCount() > 0) {
            super.updateColumns(columns);
        } else {
            Iterator iterator = logIdsToMeta.values().iterator();
            while (iterator.hasNext()) {
                SearchDataModelMeta logMeta = (SearchDataModelMeta) iterator.next();
                logMeta.updateColumns(columns);
            }
        }
    }

    public void createMergedColumns() {
        createMergedColumns(false);
    }

    public void createMergedColumns(boolean addMeta) {
        // Does nothing once columns are set, so logs added afterwards do not change the merged
        // result.
        if (this.columns == null) {
            Iterator<SearchDataModelMeta> it = logIdsToMeta.values().iterator();
            SearchDataModelMeta meta = null;
            SearchDataMetaColumnInfo[] tmpColumns = null;

            HashSet<String> mergedColumnsNames = new HashSet<String>();
            List<SearchDataMetaColumnInfo> mergedColumns = new ArrayList<SearchDataMetaColumnInfo>();

            if (addMeta) {
                // These three columns lead the list and carry extension data keys as real names,
                // so their values come from per-record extension data.
                SearchDataMetaColumnInfo info = new SearchDataMetaColumnInfo("Log", "string", "");
                info.setRealName(SearchConstants.getExtDataKey("Log"));
                mergedColumns.add(info);

                info = new SearchDataMetaColumnInfo("Server", "string", "");
                info.setRealName(SearchConstants.getExtDataKey("Host"));
                mergedColumns.add(info);

                info = new SearchDataMetaColumnInfo("AppTags", "string", "");
                info.setRealName(SearchConstants.getExtDataKey("Apps"));
                mergedColumns.add(info);
            }


            // HashMap iteration order is unspecified, so the column order across logs may differ
            // between runs.
            while (it.hasNext()) {
                meta = it.next();
                tmpColumns = meta.getColumns();
                if (tmpColumns != null) {
                    SearchDataMetaColumnInfo tmpColumn = null;
                    String tmpColumnName = null;
                    for (int i = 0; i < tmpColumns.length; i++) {
                        tmpColumn = tmpColumns[i];
                        tmpColumnName = tmpColumn.getColumnName();
                        // Names are compared case-insensitively, and the first column seen under a
                        // name is kept.
                        if (!mergedColumnsNames.contains(tmpColumnName.toLowerCase())) {
                            // with several logs the date column goes first
                            if (logIdsToMeta.size() > 1 && tmpColumnName.toLowerCase().equals("date")) {
                                // With two or more logs and addMeta true, the first date column
                                // moves to index 0, ahead of Log, Server and AppTags.
                                mergedColumns.add(0, tmpColumn);
                            } else {
                                mergedColumns.add(tmpColumn);
                            }
                            mergedColumnsNames.add(tmpColumnName.toLowerCase());
                        }
                    }
                }
            }

            // An empty union leaves columns null, so a later call tries the merge again.
            if (mergedColumns.size() > 0) {
                this.columns = new SearchDataMetaColumnInfo[mergedColumns.size()];
                for (int i = 0; i < this.columns.length; i++) {
                    this.columns[i] = mergedColumns.get(i);
                }
            }
        }

    }
}
