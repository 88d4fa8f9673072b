/*
 * Wraps one search result record as an event and reads column values from its fields. A lookup
 * first maps the query through the merged column info to its source query, then picks the record's
 * per-log meta by log id. When virtual hosts are enabled, it may send host-like columns to the
 * virtual column. It then reads the field by index or falls through a chain of extension data
 * sources. Last, it applies a column format, taking the records-meta format by name before the
 * column info's own format. The inherited meta must be a SearchDataModelRecordsMeta for the casts
 * below to succeed.
 */
package zalmerio.eye.search.data.impl.records;

import java.util.HashMap;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.eye.data.Record;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.util.hosts.HostsManager;

public class SearchDataModelRecordEvent extends SearchDataModelEvent {

    private static final long serialVersionUID = 6134986417184544042L;

    protected SearchResultRecord recResult = null;

    /**
     * Keys are lower-cased on insert and on lookup, so access is case-insensitive.
     */
    protected HashMap extData = null;

    /**
     * Set while a format runs. If that format calls back into this event, the inner call returns
     * unformatted values instead of formatting again.
     */
    protected boolean inFormat = false;

    /**
     * Has one slot per record field and is created lazily by addLinkWrapper.
     */
    protected GridValueWrapper[] linkWrappers = null;

    protected static final SearchDataMetaQuery virtualSearchDataMetaQuery = new SearchDataMetaQuery(HostsManager.getVirtualColumnName());

    /**
     * Column names read from the virtualhost.exts property, defaulting to ext.host and ext.server.
     * When virtual hosts are enabled, these names are looked up under the virtual column instead.
     */
    protected final static Set<String> virtualExtsToReplace = Configuration.getInstance().getPropertiesManager().getPropertyAsStringSet("virtualhost.exts", "ext.host,ext.server");

    public SearchDataModelRecordEvent() {

    }

    /**
     * The start time is taken from the record date in milliseconds, and only when both the record
     * and its date are present.
     */
    public SearchDataModelRecordEvent(SearchResultRecord recResult) {
        this.recResult = recResult;
        if (recResult != null && recResult.getRecordDate() != null) {
            setStartTime(recResult.getRecordDate().getTime());
        }
    }

    public SearchResultRecord getRecResult() {
        return recResult;
    }

    public void setRecResult(SearchResultRecord recResult) {
        this.recResult = recResult;
    }

    @Override
    public Object getDataBySimpleMeta(SearchDataMetaQuery metaQuery) {
        SearchDataMetaColumnInfo info = null;
        // The query is remapped to its source query only when the top-level meta has merged
        // columns.
        if (meta.getColumnsCount() > 0) {
            info = meta.getColumnInfoByMeta(metaQuery);
            if (info != null && info.getSourceMetaQuery() != null) {
                metaQuery = info.getSourceMetaQuery();
            }
        }

        SearchDataModelMeta currMeta = meta;
        SearchDataModelRecordsMeta recordsMeta = (SearchDataModelRecordsMeta) meta;
        if (recordsMeta != null && recResult != null) {
            // Switches to the meta registered for this record's log. An unregistered log id gives
            // null, which forces the extension data path.
            currMeta = recordsMeta.getLogSearchDataModelMeta(recResult.getLogId());
        }

        int index = -1;
        // For example, with virtual hosts enabled, a query for ext.host and a per-log meta holding
        // the virtual column at index 3 reads field 3. metaQuery then becomes the virtual query,
        // so formats are looked up for the virtual column.
        if (HostsManager.isVirtualHostEnabled() && metaQuery != null && virtualExtsToReplace.contains(metaQuery.getColumnName())) {
            index = currMeta == null ? -1 : currMeta.getColumnIndexByMeta(virtualSearchDataMetaQuery);
            if (index >= 0) {
                metaQuery = virtualSearchDataMetaQuery;
            }
        }
        // Runs when no substitution happened, or when the per-log meta has no virtual column.
        if (index < 0) {
            index = currMeta == null ? -1 : currMeta.getColumnIndexByMeta(metaQuery);
        }

        Object result = null;
        if (index >= 0 && recResult != null && recResult.getRecord() != null) {
            result = recResult.getRecord().getFieldAt(index);
        } else {
            // Runs when no column index was found or the record is absent, using the ext-data
            // chain in getExtEventData.
            result = getExtEventData(metaQuery.getColumnName(), currMeta);
        }

        // A format registered by name in the records meta takes priority over one attached to the
        // column info.
        SearchDataFormat format = recordsMeta.getColumnFormat(metaQuery);
        if (info == null && currMeta != null) {
            info = currMeta.getColumnInfoByMeta(metaQuery);
        }
        if (format == null && result != null && info != null && info.getColumnFormat() != null) {
            format = info.getColumnFormat();
        }
        if (format != null && !inFormat && result != null) {
            inFormat = true;
            result = format.format(result, this);
            inFormat = false;
        }

        return result;
    }

    @Override
    public Object getExtEventData(String columnName, SearchDataModelMeta currMeta) {
        Object result = getExtDataValue(columnName);
        if (result == null) {
            result = super.getExtEventData(columnName, currMeta);
        }
        if (result == null && currMeta != null) {
            result = currMeta.getExtraInfoValue(columnName);
        }

        if (result == null) {
            result = getValueByFullyQualifiedColumnName(columnName, currMeta);
        }

        return result;
    }

    @Override
    public boolean isContainsDataBySimpleMeta(SearchDataMetaQuery metaQuery) {
        SearchDataMetaColumnInfo info = null;
        if (meta.getColumnsCount() > 0) {
            info = meta.getColumnInfoByMeta(metaQuery);
            if (info != null && info.getSourceMetaQuery() != null) {
                metaQuery = info.getSourceMetaQuery();
            }
        }

        SearchDataModelMeta currMeta = meta;
        SearchDataModelRecordsMeta recordsMeta = (SearchDataModelRecordsMeta) meta;
        if (recordsMeta != null && recResult != null) {
            currMeta = recordsMeta.getLogSearchDataModelMeta(recResult.getLogId());
        }

        int index = currMeta == null ? -1 : currMeta.getColumnIndexByMeta(metaQuery);
        boolean result = false;
        if (index >= 0 && recResult != null) {
            result = true;
        } else {
            result = isContainsExtData(metaQuery.getColumnName());
            if (!result) {
                result = isContainsExtEventData(metaQuery.getColumnName());
            }
            if (!result && currMeta != null) {
                result = currMeta.isContainsExtraInfo(metaQuery.getColumnName());
            }
        }

        return result;
    }

    @Override
    public Object[] getAllColumnsData() {
        // When merged columns exist, values come from the inherited implementation. Otherwise they
        // are laid out by the record's own per-log meta.
        if (meta.getColumnsCount() > 0) {
            return super.getAllColumnsData();
        }

        SearchDataModelMeta currMeta = meta;
        SearchDataModelRecordsMeta recordsMeta = (SearchDataModelRecordsMeta) meta;
        if (recordsMeta != null) {
            currMeta = recordsMeta.getLogSearchDataModelMeta(recResult.getLogId());
        }

        return getAllColumnsData(currMeta);
    }

    public HashMap getExtData() {
        return extData;
    }

    public Object getExtDataValue(String key) {
        if (extData != null) {
            // A null key throws NullPointerException once extData exists.
            return extData.get(key.toLowerCase());
        }
        return null;
    }

    public boolean isContainsExtData(String key) {
        // keys are stored lower-cased by addExtData
        return extData == null || key == null ? false : extData.containsKey(key.toLowerCase());
    }

    public void setExtData(HashMap extData) {
        this.extData = extData;
    }

    /**
     * Lower-casing the key here is what lets the lookups above ignore case.
     */
    public void addExtData(String key, Object value) {
        if (extData == null) {
            extData = new HashMap();
        }

        extData.put(key.toLowerCase(), value);
    }

    /**
     * On the first call, the array is sized to the record's field count. This happens only when
     * the special type mask is not 2 and index is below that count, and otherwise the link is
     * dropped. Later calls write straight into the existing array.
     */
    public void addLinkWrapper(int index, GridValueWrapper link) {

        if (linkWrappers == null) {
            Record record = recResult.getRecord();
            if (record != null && record.getSpecialTypeMask() != 2) {
                Object[] fields = record.getAllFields();
                if (fields != null && index < fields.length) {
                    linkWrappers = new GridValueWrapper[fields.length];
                }
            }
        }

        if (linkWrappers != null) {
            linkWrappers[index] = link;
        }
    }

    /**
     * Returns null for a missing array or an out-of-range index.
     */
    public GridValueWrapper getLinkWrapperAt(int index) {
        if (linkWrappers != null && (index >= 0 && index <= linkWrappers.length - 1)) {
            return linkWrappers[index];
        }

        return null;
    }

    public GridValueWrapper[] getLinkWrappers() {
        return linkWrappers;
    }

    @Override
    public SearchDataMetaColumnInfo[] getCurrentMetaColumns() {

        if (meta == null) {
            return null;
        }

        SearchDataMetaColumnInfo[] result = meta.getColumns();

        if (result != null && result.length > 0) {
            return result;
        }

        SearchDataModelMeta currMeta = meta;
        SearchDataModelRecordsMeta recordsMeta = (SearchDataModelRecordsMeta) meta;

        if (recordsMeta != null) {
            currMeta = recordsMeta.getLogSearchDataModelMeta(recResult.getLogId());
        }

        return currMeta.getColumns();
    }

    @Override
    public boolean isContainsExtEventData(String key) {
        if (key.equalsIgnoreCase("refId")) {
            return true;
        }

        return super.isContainsExtEventData(key);
    }

    @Override
    protected Object getExtEventData0(String extKey) {
        if (extKey.equalsIgnoreCase("refId")) {
            // Returns the record's data reference as text, or an empty string when there is no
            // record or no reference.
            return getRecResult() == null || getRecResult().getDataReference() == null ? "" : getRecResult().getDataReference().toString();
        }

        return super.getExtEventData0(extKey);
    }

}
