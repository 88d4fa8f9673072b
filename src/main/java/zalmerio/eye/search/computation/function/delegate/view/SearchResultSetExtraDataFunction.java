/*
 * A view function that can append one extra column to a table result and fill it with each row's
 * merged data. doFinal runs the parent finalisation with merge-data mode set from extraData and
 * then restores the caller's mode. After that, if the column was shown and added, it walks every
 * row and writes the merged data into the last cell. initViewModel resets the added flag and
 * appends the column, parsed from the columnInfo spec, only for table models when showColumn is
 * set. The column must be added in initViewModel before doFinal can fill it.
 */
package zalmerio.eye.search.computation.function.delegate.view;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.SearchResultEventMergedData;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;

public class SearchResultSetExtraDataFunction extends SearchDataComputationViewFunction {

    private static final long serialVersionUID = 703736269638913694L;

    /**
     * extraData sets the merge mode, showColumn asks for the extra column, and columnInfo is the
     * spec text parsed to build that column.
     */
    protected boolean extraData = false;
    protected boolean showColumn = false;
    protected String columnInfo = "ext.extraData as Extra Data";

    /**
     * This is set only after the column is appended, so doFinal never writes into a last cell that
     * was not added for this purpose.
     */
    private transient boolean extraColumnAdded = false;

    @Override
    public void doFinal(SearchDataDoFinalRequest request) {
        // A missing request is replaced so the merge mode can still be set on it.
        if (request == null) {
            request = new SearchDataDoFinalRequest();
        }
        // The caller's mode is saved and restored, so the request is returned with the mode it
        // came in with.
        boolean origReq = request.isMergeDataMode();
        request.setMergeDataMode(isExtraData());

        super.doFinal(request);

        request.setMergeDataMode(origReq);

        if (!showColumn || !extraColumnAdded) {
            return;
        }

        SearchResultDataModel resultModel = getResultModel();

        if (resultModel instanceof SearchResultTableDataModel) {
            ((SearchResultTableDataModel) resultModel).goStart();

            SearchResultTableDataRow rowEvent;

            while ((rowEvent = (SearchResultTableDataRow) ((SearchResultTableDataModel) resultModel).nextEvent()) != null) {

                Object[] realData = rowEvent.getRealData();
                SearchResultEventMergedData mergedData = rowEvent.getMergedData();

                // The last slot is the appended column; rows without merged data get an empty
                // string. The row's real data array is written in place.
                realData[realData.length - 1] = mergedData == null ? "" : mergedData.getData();
            }

        }

    }

    @Override
    protected void initViewModel(SearchResultDataModel model) {
        // Resetting on each init stops a previous run's flag from carrying over to a model without
        // the column.
        extraColumnAdded = false;
        if (showColumn && model instanceof SearchResultTableDataModel) {
            updateViewModel(model);
        }
    }

    protected void updateViewModel(SearchResultDataModel model) {
        if (model == null) {
            return;
        }
        SearchDataModelMeta metaData = model.getMetaData();

        if (metaData != null) {
            SearchDataMetaColumnInfo[] columns = metaData.getColumns();
            // With no columns nothing is appended, and the flag stays false.
            if (columns != null && columns.length > 0) {

                SearchComputationColumnInfo columnInfo = new SearchComputationColumnInfo();
                try {
                    columnInfo.parseColumnInfo(getColumnInfo(), null);

                    // The array is one slot larger, for example 3 columns become 4 and the new
                    // column sits at index 3.
                    SearchDataMetaColumnInfo[] tmpColumns = new SearchDataMetaColumnInfo[columns.length + 1];
                    System.arraycopy(columns, 0, tmpColumns, 0, columns.length);

                    tmpColumns[tmpColumns.length - 1] = columnInfo.createSearchMetaColumn();

                    columns = tmpColumns;

                    metaData.setColumns(columns);
                    extraColumnAdded = true;

                } catch (Exception e) {
                    // On a parse failure the meta is left unchanged and the flag stays false, so
                    // doFinal skips filling.
                    log.error("Failed to parse column for extra data " + getColumnInfo(), e);
                }

            }

        }
    }

    @Override
    protected boolean isImpactCache0() {
        return false;
    }

    public boolean isExtraData() {
        return extraData;
    }

    public void setExtraData(boolean extraData) {
        this.extraData = extraData;
    }

    public String getColumnInfo() {
        return columnInfo;
    }

    public void setColumnInfo(String columnInfo) {
        this.columnInfo = columnInfo;
    }

    public boolean isShowColumn() {
        return showColumn;
    }

    public void setShowColumn(boolean showColumn) {
        this.showColumn = showColumn;
    }

}
