/*
 * Accumulates a DataStreamWrapper from incoming data-stream events and from other instances of
 * this function, then reports its count and data volume as one two-value table row. processEvent
 * and mergeFunction both go through mergeDataStreamWrapper, which copies the first wrapper seen
 * and merges later ones into that copy. init builds the result model from the columns passed to
 * setColumns, so setColumns has to run before init for the meta to carry column definitions. Only
 * the wrapper travels between instances through getFunctionSerialiaze and
 * updateFromFunctionSerialiaze.
 */
package zalmerio.eye.search.computation.function.datastream;

import java.io.Serializable;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.enhancements.bridge.datastream.DataStreamWrapper;
import zalmerio.eye.search.data.impl.enhancements.bridge.datastream.SearchDataModelDataStreamEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;

public class SearchDataComputationDataStreamFunction extends SearchDataComputationFunction {
    private static final long serialVersionUID = -2805408774323240374L;


    /**
     * Stays null until the first event or merge supplies a wrapper; while it is null doFinal adds
     * no row.
     */
    protected DataStreamWrapper dataStreamWrapper = null;

    /**
     * Transient, so it is null after deserialization, and createResultModel then builds a model
     * with no meta set.
     */
    protected transient SearchComputationColumnInfo[] operationColumns;

    @Override
    public void doFinal(SearchDataDoFinalRequest request) {
        // Builds the model here when init has not run, so doFinal never works on a null model.
        if(resultModel == null) {
            resultModel = createResultModel();
        }
        SearchResultTableDataModel model = (SearchResultTableDataModel) resultModel;
        // A reusable function clears earlier rows, so repeated doFinal calls leave one row rather
        // than stacking them.
        if(isReusable()) {
            model.clear();
        }
        if(dataStreamWrapper == null) {
            return;
        }
        SearchResultTableDataRow tableDataRow = new SearchResultTableDataRow();
        // Row layout is index 0 for the count and index 1 for the data volume (len - 2 = 0, len -
        // 1 = 1).
        int len = 2;
        Object []data = new Object[len];
        data[len - 2] = dataStreamWrapper.getCount();
        data[len - 1] = dataStreamWrapper.getDataVolume();
        tableDataRow.setData(data);
        model.addRow(tableDataRow);
    }


    @Override
    public void init() {
        super.init();
        resultModel = createResultModel();
        resultModel.setCpuLimit(getCpuLimit());
    }


    /**
     * Gives each operation column a numeric function column named and grouped by its show name;
     * null columns leave the meta unset, and an empty array sets an empty meta.
     */
    private SearchResultDataModel createResultModel() {
        SearchResultTableDataModel model = new SearchResultTableDataModel();

        if (operationColumns != null) {
            int length = operationColumns.length;
            SearchDataMetaColumnInfo[] columns = new SearchDataMetaColumnInfo[length];
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    columns[i] = new SearchDataMetaColumnInfo(operationColumns[i].getShowName(), "number", "");
                    columns[i].setFunctionColumn(true);
                    columns[i].setGroupTypeKey(operationColumns[i].getShowName());
                }
            }
            model.setMeta(columns);
        }
        return model;
    }


    @Override
    public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
        // The cast requires the query's event to be a SearchDataModelDataStreamEvent; any other
        // event type throws ClassCastException.
        DataStreamWrapper otherDataStreamWrapper = ((SearchDataModelDataStreamEvent) query.getEvent()).getDataStreamWrapper();
        mergeDataStreamWrapper(otherDataStreamWrapper);
    }

    private void mergeDataStreamWrapper(DataStreamWrapper otherDataStreamWrapper) throws CloneNotSupportedException {
        // The first wrapper is cloned so that later merges work on a separate copy, not on the
        // object held by the event or the other function.
        if (dataStreamWrapper == null) {
            if (otherDataStreamWrapper != null) {
                dataStreamWrapper = (DataStreamWrapper) otherDataStreamWrapper.clone();
            }
        } else {
            dataStreamWrapper.merge(otherDataStreamWrapper);
        }
    }


    @Override
    public void mergeFunction(SearchDataComputationFunction func) throws Exception {

        if (func instanceof SearchDataComputationDataStreamFunction) {
            SearchDataComputationDataStreamFunction dataStreamFunction = (SearchDataComputationDataStreamFunction) func;
            mergeDataStreamWrapper(dataStreamFunction.getDataStreamWrapper());
        }

    }


    @Override
    public Object clone() throws CloneNotSupportedException {
        // The wrapper is cloned for the copy; a non-reusable clone also gets a fresh result model
        // instead of sharing this one's.
        SearchDataComputationDataStreamFunction clone = (SearchDataComputationDataStreamFunction) super.clone();

        if (dataStreamWrapper != null) {
            clone.dataStreamWrapper = (DataStreamWrapper) dataStreamWrapper.clone();
        }
        if (!isReusable()) {
            clone.resultModel = clone.createResultModel();
        }
        return clone;
    }


    @Override
    public Serializable getFunctionSerialiaze() throws Exception {
        // Only the wrapper is sent, and it may be null.
        return dataStreamWrapper;
    }


    @Override
    public void updateFromFunctionSerialiaze(Serializable ser) throws Exception {
        // Accepts either a bare wrapper or a whole function of this type and replaces the current
        // wrapper without merging or cloning; other types are ignored.
        if (ser instanceof DataStreamWrapper) {
            dataStreamWrapper = (DataStreamWrapper) ser;
        } else if (ser instanceof SearchDataComputationDataStreamFunction) {
            SearchDataComputationDataStreamFunction dataStreamFunction = (SearchDataComputationDataStreamFunction) ser;
            dataStreamWrapper = dataStreamFunction.getDataStreamWrapper();
        }
    }


    public DataStreamWrapper getDataStreamWrapper() {
        return dataStreamWrapper;
    }


    public void setDataStreamWrapper(DataStreamWrapper dataStreamWrapper) {
        this.dataStreamWrapper = dataStreamWrapper;
    }

    public void setColumns(SearchComputationColumnInfo[] operationColumns) {
        this.operationColumns = operationColumns;
    }

    @Override
    public boolean isMergeFunction(){
        return true;
    }


    @Override
    public boolean isFunction(){
        return true;
    }


    @Override
    public boolean isAllowCache() {
        return false;
    }


}
