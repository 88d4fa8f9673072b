/*
 * Builds list-style table results in which every column is a function column keyed "list" plus its
 * index and rows are sorted by time. Each column is made linkable when its values can be traced
 * back to source records: either the input is a records model, or the input computation's output
 * is, or its matching output column is already linkable. A display format blocks linking unless
 * the matching configuration flag allows it. Once the table model is built, the meta is told to
 * include a link column if any column is linkable.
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
     * Both flags are read from configuration when the instance is created and default to false.
     */
    protected transient boolean REGEXP_LINKABLE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.groupby.regexpLinkable", false);
    protected transient boolean FORMAT_LINKABLE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.groupby.formatLinkable", false);

    
    @Override
    protected void initTableModel() {
        // Runs after the superclass builds the model so the column infos it checks already exist.
        super.initTableModel();
        updateTableModel();
    }
    protected void updateTableModel() {
        SearchResultTableDataModel tableModel = (SearchResultTableDataModel) resultModel;
        if(tableModel!=null && tableModel.getMetaData()!=null) {
            SearchDataMetaColumnInfo infos[] = tableModel.getMetaData().getColumns();
            for (int i = 0; i < infos.length; i++) {            
                // One linkable column is enough, so the scan stops at the first match.
                if(infos[i].isLinkable()) {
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
    protected void updateColumnInfo(SearchDataMetaColumnInfo columnInfo, SearchComputationColumnInfo column, int i) {
        if (columnInfo != null) {
            columnInfo.setFunctionColumn(true);
            columnInfo.setGroupTypeKey("list" + i);
            updateLinkColumnInfo(columnInfo, column, i);
        }
    }

    protected void updateLinkColumnInfo(SearchDataMetaColumnInfo columnInfo, SearchComputationColumnInfo column, int i) {
        // A direct records input always allows links; a computation input allows them through its
        // output model.
        boolean addLink = (inputModel instanceof SearchResultRecordsModel);
        String linkableName = null;
        if ((inputModel instanceof SearchComputationDataModel)) {
            SearchResultDataModel outModel = ((SearchComputationDataModel) inputModel).getOutputModel();
            if (outModel instanceof SearchResultRecordsModel) {
                addLink = true;
            } else {
                SearchDataModelMeta m = (outModel == null) ? null : outModel.getMetaData();
                // The output column is found by the same meta query, and its linkable name is
                // carried over so links resolve against that column.
                SearchDataMetaColumnInfo inputMeta = (m == null) ? null : m.getColumnInfoByMeta(columnInfo.getMetaQuery());
                if (inputMeta != null && inputMeta.isLinkable()) {
                    addLink = true;
                    linkableName = inputMeta.getLinkableColumnName();
                }
            }
        }
        //check if need to add linkable
        if (addLink) {
            String displayFormat = column.getDisplayFormat();
            // An unformatted column shows raw values, so it links by equality; regexp and other
            // formats link by non-equality and only when their flag is on.
            if (displayFormat == null || displayFormat.length() == 0) {
                columnInfo.setLinkable(true);
                columnInfo.setEqualsColumn(true);
            } else if (displayFormat.startsWith("regexp")) {
                if (REGEXP_LINKABLE) {
                    columnInfo.setLinkable(true);
                    columnInfo.setEqualsColumn(false);
                }
            } else {
                if (FORMAT_LINKABLE) {
                    columnInfo.setLinkable(true);
                    columnInfo.setEqualsColumn(false);
                }
            }
            // A linkable column is also marked as a group column, whether it became linkable here
            // or already was.
            if (columnInfo.isLinkable() && linkableName != null) {
                columnInfo.setLinkableName(linkableName);
            }
            if (columnInfo.isLinkable()) {
                columnInfo.setGroupColumn(true);
            }
        }
    }    

    @Override
    protected long getMaxRows() {
        long maxRows = super.getMaxRows();
        // Same fallback as the dist variant, but read from the list-specific property.
        if (maxRows < 0) {
            maxRows = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.list.maxRows", -1);
        }
        return maxRows;
    }

}
