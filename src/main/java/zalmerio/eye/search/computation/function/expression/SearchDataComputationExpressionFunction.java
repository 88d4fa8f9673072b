/*
 * Evaluates a formula over the input columns of each event and turns the value into rows of a
 * result table. init builds the evaluator from the input columns and the expression, and creates a
 * table model whose columns come from the view columns. processEvent reads each input column
 * through its meta query, evaluates the formula and keeps only the value from the latest event.
 * doFinal then writes that value into the model: a Map gives one row per entry, a List one row per
 * item, an Object[] a single row, and any other value a single row with the value in the last
 * column.
 */
package zalmerio.eye.search.computation.function.expression;

import com.japisoft.formula.Variant;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.eye.data.util.functions.impl.ZalmeRioFunctionConstants;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;

public class SearchDataComputationExpressionFunction extends SearchDataComputationFunction {

    private static final long serialVersionUID = 3212679340808979671L;

    protected String expression = null;
    /**
     * Transient: the evaluator and both column arrays are not serialized and are null after
     * deserialization until they are set or init rebuilds them; until then processEvent evaluates
     * nothing.
     */
    protected transient SearchDataExpressionEveluator expEveluator = null;
    protected transient SearchComputationColumnInfo[] columnsInfo = null;
    protected transient SearchComputationColumnInfo[] viewColumnsInfo = null;

    /**
     * Holds the result of the latest evaluation only; each evaluated event overwrites it.
     */
    protected Object result = null;

    /**
     * Width of every row, set by createResultModel and used by doFinalData to size rows; it stays
     * zero until a model is created.
     */
    protected int columnCount = 0;

    /**
     * Expected row count: 1 for a scalar, otherwise the size of a Map or List result.
     * getMemorySize scales with it.
     */
    protected long numberOfInstances = -1;

    public SearchDataComputationExpressionFunction() {
        super();
        // Starts at one instead of the field's -1, so size estimates made before any evaluation
        // count one row.
        setNumberOfInstances(1);
    }

    @Override
    public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
        if(query == null) {
            return;
        }
        if(query.getEvent() == null) {
            return;
        }
        updateEventData(query.getEvent());
        SearchDataModelEvent event = query.getEvent();
        // Builds one slot per input column, in the same order as the columns the evaluator was
        // built from. A missing value becomes NULL_VAR, so the formula receives an explicit null
        // marker instead of a Java null.
        Object[] data = new Object[columnsInfo == null ? 0 : columnsInfo.length];
        if(columnsInfo != null) {
            for(int i = 0; i < data.length; i++) {
                SearchDataMetaQuery metaQuery = columnsInfo[i].getMetaQuery();
                data[i] = event.getDataByMeta(metaQuery);
                if(data[i] == null) {
                    data[i] = ZalmeRioFunctionConstants.NULL_VAR;
                }
            }
        }
        if(expEveluator != null) {
            result = expEveluator.eveluate(data);
            // A null result and the marker string are both stored as null; numberOfInstances then
            // keeps its earlier value.
            if(result == null || "XPLG_NULL".equals(result)) {
                result = null;
            }
            if(result != null) {
                numberOfInstances = 1;
                if(result instanceof Map) {
                    numberOfInstances = ((Map)result).size();
                } else if(result instanceof List) {
                    numberOfInstances = ((List)result).size();
                }
            }
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The clone drops the last result and gets its own evaluator built from the same columns
        // and expression, so evaluator state is not shared. A non-reusable clone also gets a fresh
        // table model.
        SearchDataComputationExpressionFunction result = (SearchDataComputationExpressionFunction)super.clone();
        result.result = null;
        if(expEveluator != null) {
            result.expEveluator = new SearchDataExpressionEveluator(getColumnsInfo(), getExpression());
        }
        if(! isReusable()) {
            result.resultModel = createResultModel();
        }
        return result;
    }

    @Override
    public void resume() {
        // Clears rows only; the column layout built by createResultModel stays.
        SearchResultTableDataModel model = (SearchResultTableDataModel)resultModel;
        if(model != null) {
            model.clear();
        }
    }

    @Override
    public void init() {
        super.init();
        this.result = null;
        // The evaluator and the model are rebuilt on every init, so columns and expression must be
        // set before this call; columnCount is refreshed as a side effect.
        expEveluator = new SearchDataExpressionEveluator(getColumnsInfo(), getExpression());
        resultModel = createResultModel();
        if(resultModel!= null) {
            resultModel.setCpuLimit(getCpuLimit());
        }
    }

    @Override
    public void localInit() {
        init();
    }

    /**
     * Builds the column layout from the view columns. The last column becomes a number column when
     * it has no display type, and every other column is marked as not a function column. Without
     * view columns, a single number column named Value is used.
     */
    protected SearchResultTableDataModel createResultModel() {
        SearchResultTableDataModel model = new SearchResultTableDataModel();
        SearchComputationColumnInfo[] viewColumns = getViewColumnsInfo();
        SearchDataMetaColumnInfo[] columns = null;
        if(viewColumns != null && viewColumns.length > 0) {
            columns = new SearchDataMetaColumnInfo[viewColumns.length];
            for(int i = 0; i < viewColumns.length;i++) {
                columns[i]  =viewColumns[i].createSearchMetaColumn();
                if(viewColumns[i].getDisplayType() == null && i == (viewColumns.length - 1)) {
                    columns[i].setColumnType("number");
                } else {
                    columns[i].setFunctionColumn(false);
                }
            }
        }
        if(columns == null) {
            SearchDataMetaColumnInfo column = new SearchDataMetaColumnInfo("Value", "number", "");
            column.setGroupTypeKey("expressionValue");
            columns = new SearchDataMetaColumnInfo[] {column};
        }
        columnCount = columns.length;
        model.setMeta(columns);
        return model;
    }

    /**
     * Map entries: a String key split on ';' fills up to columnCount-1 leading cells, and a
     * non-String key goes in cell 0 when there are at least two columns. A String value split on
     * ';' fills the following cells, and a last cell that starts with a digit is parsed as a
     * Double, otherwise left as text. Example with three columns, key "a;b" and value "12": the
     * row is [a, b, 12.0].
     */
    protected void doFinalData(SearchResultTableDataModel model, Object data) {
        if(data != null) {
            if(data instanceof Map) {
                Map map = (Map)data;
                Iterator iterator = map.entrySet().iterator();
                while(iterator.hasNext()) {
                    Object[] arr = new Object[columnCount];
                    Map.Entry entry = (Map.Entry)iterator.next();
                    Object key = entry.getKey();
                    Object value = entry.getValue();
                    int count = 0;
                    if(key instanceof String) {
                        String str = key.toString();
                        String[] values = str.split(";");
                        // Stops one short so the last cell stays free for the value.
                        for (int i = 0; i < columnCount - 1 && i < values.length; i++) {
                            arr[count] = values[i];
                            count ++;
                        }
                    } else if(arr.length > 1){
                        arr[0] = key;
                        count ++;
                    }
                    if(value instanceof String) {
                        String str = value.toString();
                        String[] values = str.split(";");
                        // The count check stops the value parts from running past the row once the
                        // key has filled cells.
                        for (int i = 0; i < columnCount - 1 && i < values.length && count < arr.length; i++) {
                            arr[count] = values[i];
                            count ++;
                        }
                        if(arr[arr.length - 1] instanceof String) {
                            // Only strings starting with a digit are tried, and a parse failure
                            // keeps the text.
                            try {
                                String string = (String)arr[arr.length - 1];
                                if(string.length()> 0 && Character.isDigit(string.charAt(0))) {
                                    arr[arr.length - 1] = new Double(string);
                                }
                            } catch (Exception exc) {

                            }
                        }
                    } else {
                        arr[arr.length - 1] = value;
                    }
                    SearchResultTableDataRow row = new SearchResultTableDataRow();
                    row.setData(arr);
                    model.addRow(row);
                }
            } else if(data instanceof List) {
                // List items: a Variant is unwrapped first. A String item split on ';' fills cells
                // from the start, and its last part, if it starts with a digit, is stored as a
                // Double in the last cell. Any other item goes in the last cell.
                List list = (List)data;
                Iterator iterator = list.iterator();
                while(iterator.hasNext()) {
                    Object[] arr = new Object[columnCount];
                    Object value = iterator.next();
                    if(value instanceof Variant) {
                        value = ((Variant)value).getObjectValue();
                    }
                    if(value instanceof String) {
                        String str = value.toString();
                        String[] values = str.split(";");
                        for (int i = 0; i < columnCount && i < values.length; i++) {
                            arr[i] = values[i];
                        }
                        if(values[values.length - 1] instanceof String) {
                            try {
                                String string = values[values.length - 1];
                                if(string.length()> 0 && Character.isDigit(string.charAt(0))) {
                                    arr[arr.length - 1] = new Double(string);
                                }
                            } catch (Exception exc) {

                            }
                        }
                    } else {
                        arr[arr.length - 1] = value;
                    }
                    SearchResultTableDataRow row = new SearchResultTableDataRow();
                    row.setData(arr);
                    model.addRow(row);
                }
            } else if(data instanceof Object[]) {
                // An array result is used as the row as it is, whatever its length.
                Object[] arr = (Object[])data;
                SearchResultTableDataRow row = new SearchResultTableDataRow();
                row.setData(arr);
                model.addRow(row);
            } else if(columnCount > 0){
                Object[] arr = new Object[columnCount];
                arr[arr.length - 1] = data;
                SearchResultTableDataRow row = new SearchResultTableDataRow();
                row.setData(arr);
                model.addRow(row);
            }
            if(model.eventsCount() > 0) {
                // The first row is handed to setTotalRowsEvent whenever the model reports events.
                model.setTotalRowsEvent(model.getRowAt(0));
            }
        }
    }

    @Override
    public void doFinal(SearchDataDoFinalRequest request) {
        SearchResultTableDataModel model = (SearchResultTableDataModel)resultModel;
        // A reusable instance clears earlier rows so repeated doFinal calls do not stack rows;
        // otherwise rows are appended to the model.
        if(isReusable()) {
            model.clear();
        }
        // Without an evaluator no rows are written, but the model is still set as the result.
        if(expEveluator != null) {
            Object data = result;
            doFinalData(model, data);
        }
        setResultModel(model);
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public SearchDataExpressionEveluator getExpEveluator() {
        return expEveluator;
    }

    public void setExpEveluator(SearchDataExpressionEveluator expEveluator) {
        this.expEveluator = expEveluator;
    }

    public SearchComputationColumnInfo[] getColumnsInfo() {
        return columnsInfo;
    }

    public void setColumnsInfo(SearchComputationColumnInfo[] columnsInfo) {
        this.columnsInfo = columnsInfo;
    }

    public SearchComputationColumnInfo[] getViewColumnsInfo() {
        return viewColumnsInfo;
    }

    public void setViewColumnsInfo(SearchComputationColumnInfo[] viewColumnsInfo) {
        this.viewColumnsInfo = viewColumnsInfo;
    }

    @Override
    protected SearchComputationColumnInfo[] getOutgoingUseColumns() {
        return getColumnsInfo();
    }

    @Override
    public long getNumberOfInstances() {
        return numberOfInstances;
    }

    @Override
    public void setNumberOfInstances(long numberOfInstances) {
        this.numberOfInstances = numberOfInstances;
    }

    @Override
    public long getMemorySize() {
        // Estimate of a fixed 12 plus 100 per expected row; a List result with 5 items adds 512.
        return super.getMemorySize() + 4 + 8 + numberOfInstances * 100;
    }

    @Override
    public boolean isMultiRowsFunction() {
        return true;
    }

    @Override
    public boolean isFunction() {
        return true;
    }
}
