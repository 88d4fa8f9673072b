/*
 * Turns computed rows into a list result ordered by the time comparator, marking each output
 * column as a function column and deciding whether it may link back to source data. The link
 * choice depends on the input model: a records model, a computation model whose output is records
 * or has a matching linkable column, or, when CHECK_META_LINKABLE is set, any other model with a
 * matching linkable column. The column's display format then decides whether the link is kept.
 * Once the table model is built, its meta is flagged as including a link column if any column is
 * linkable.
 */
package zalmerio.eye.search.computation.function.delegate;

import java.util.Comparator;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.SearchComputationDataModel;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;

public class SearchDataComputationListFunction extends SearchDataComputationTableFunction {

    private static final long serialVersionUID = 4289167955228449383L;

    /**
     * Being static, this is read once when the class loads and is shared by all instances.
     */
    protected static boolean CHECK_META_LINKABLE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.link.checkMeta", true);
    /**
     * These two per-instance flags are transient, so they are not written when the object is
     * serialized.
     */
    protected transient boolean REGEXP_LINKABLE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.groupby.regexpLinkable", false);
    protected transient boolean FORMAT_LINKABLE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.groupby.formatLinkable", false);

    @Override
    protected void initTableModel() {
        // The parent builds the table model first, because updateTableModel reads its meta.
        super.initTableModel();
        updateTableModel();
    }

    protected void updateTableModel() {
        // This cast assumes the result model is a table model.
        SearchResultTableDataModel tableModel = (SearchResultTableDataModel) resultModel;
        if (tableModel != null && tableModel.getMetaData() != null) {

            SearchDataMetaColumnInfo[] infos = tableModel.getMetaData().getColumns();

            // The loop stops at the first linkable column, since one is enough to set the flag.
            for (int i = 0; i < infos.length; i++) {
                if (infos[i].isLinkable()) {
                    tableModel.getMetaData().setIncludeLinkColumn(true);
                    return;
                }
            }
        }
    }

    @Override
    protected Comparator<SearchDataComputationTableEvent> getSortingComparator() {
        return TIME_SORTING_COMPARATOR;
    }

    @Override
    protected void updateColumnInfo(SearchDataMetaColumnInfo columnInfo, SearchComputationColumnInfo column, int index) {
        if (columnInfo != null) {
            columnInfo.setFunctionColumn(true);
            // For example, index 2 gives the group key "list2".
            columnInfo.setGroupTypeKey("list" + index);
            updateLinkColumnInfo(columnInfo, column, index);
        }
    }

    protected void updateLinkColumnInfo(SearchDataMetaColumnInfo columnInfo, SearchComputationColumnInfo column, int index) {
        // A records model as input always allows a link.
        boolean addLink = inputModel instanceof SearchResultRecordsModel;
        String linkableName = null;
        // For computation input, the link choice follows its output model. The CHECK_META_LINKABLE
        // branch below is reached only for other inputs that are not records models.
        if (inputModel instanceof SearchComputationDataModel) {
            SearchResultDataModel outModel = ((SearchComputationDataModel) inputModel).getOutputModel();
            if (outModel instanceof SearchResultRecordsModel) {
                addLink = true;
            } else {
                SearchDataModelMeta meta = outModel == null ? null : outModel.getMetaData();
                if (meta != null) {
                    // The input column is matched by this column's meta query, and its linkable
                    // name is carried over.
                    SearchDataMetaColumnInfo inputMeta = meta.getColumnInfoByMeta(columnInfo.getMetaQuery());
                    if (inputMeta != null && inputMeta.isLinkable()) {
                        addLink = true;
                        linkableName = inputMeta.getLinkableColumnName();
                    }
                }
            }
        } else if (!addLink && CHECK_META_LINKABLE) {
            SearchDataModelMeta meta = inputModel == null ? null : inputModel.getMetaData();
            if (meta != null) {
                SearchDataMetaColumnInfo inputMeta = meta.getColumnInfoByMeta(columnInfo.getMetaQuery());
                if (inputMeta != null && inputMeta.isLinkable()) {
                    addLink = true;
                    linkableName = inputMeta.getLinkableColumnName();
                }
            }
        }
        if (addLink) {
            // An empty or null format makes the column linkable with exact matching. A format
            // starting with "regexp" links only when REGEXP_LINKABLE is set, and any other format
            // only when FORMAT_LINKABLE is set; both use non-exact matching. With the flag off,
            // for example for "regexp:x", the linkable state is left as it was.
            String displayFormat = column.getDisplayFormat();
            if (displayFormat == null || displayFormat.length() == 0) {
                columnInfo.setLinkable(true);
                columnInfo.setEqualsColumn(true);
            } else if (displayFormat.startsWith("regexp")) {
                if (REGEXP_LINKABLE) {
                    columnInfo.setLinkable(true);
                    columnInfo.setEqualsColumn(false);
                }
            } else if (FORMAT_LINKABLE) {
                columnInfo.setLinkable(true);
                columnInfo.setEqualsColumn(false);
            }
            // The column's current linkable state is checked, not addLink, so the name and group
            // flag are set only when a branch above, or an earlier setting, made it linkable.
            if(columnInfo.isLinkable() && linkableName != null) {
                columnInfo.setLinkableName(linkableName);
            }
            if (columnInfo.isLinkable()) {
                columnInfo.setGroupColumn(true);            
            }
        }
    }

    @Override
    protected long getMaxRows() {
        // Same fallback as in the dist function, but using the list property.
        long maxRows = super.getMaxRows();
        if (maxRows < 0) {
            maxRows = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.list.maxRows", -1);
        }
        return maxRows;
    }

}
