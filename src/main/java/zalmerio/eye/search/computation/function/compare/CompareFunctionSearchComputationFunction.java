/*
 * Reduces a stream of events to one comparison between two sets of rows, where each event's set is
 * named by joining the values of its representative columns. processEvent resolves, on its first
 * call, which column holds the value to compare, assigns the event's set to the "from" or "to"
 * side, and stores its value there, so the last event seen for a side wins. doFinal turns the two
 * sides into a single table row of from, to, absolute difference and status. Partial results from
 * parallel copies are combined through mergeFunction, and clone gives each copy its own result.
 */
package zalmerio.eye.search.computation.function.compare;

import java.util.StringJoiner;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;

public class CompareFunctionSearchComputationFunction extends SearchDataComputationFunction {
    private static final long   serialVersionUID = -5749956350229421074L;
    /**
     * Column names read from configuration, defaulting to four entries; only its length is used
     * here, to size each output row, whose last four cells hold from, to, diff and status.
     */
    protected            String[]         compareCols       = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsStringArray("complexQuery.computation.compare.funcCols",
                    "from,to,diff,status");
    /**
     * Input column name that switches the function into default mode, where the set named
     * "current" is always the "to" side.
     */
    protected            String           defaultKeyColumns = Configuration.getInstance().getPropertiesManager()
            .getProperty("complexQuery.computation.compare.defaultKeyColumns",
                    "timeframekey");
    /**
     * Holds the keys and values of both sides; stays null until the first event, and doFinal adds
     * no row while it is null.
     */
    protected CompareResult compareResult = null;
    protected CompareInfo   info          = new CompareInfo();

    public CompareFunctionSearchComputationFunction() {
    }

    public CompareFunctionSearchComputationFunction(SearchComputationColumnInfo[] funcAddedColumns,
                                                    SearchComputationColumnInfo[] representativeColumns,
                                                    String byColumnKey) {
        this.info.setColumnsInfo(funcAddedColumns);

        SearchDataMetaQuery[] representativeColumnMetaQueries = new SearchDataMetaQuery[representativeColumns.length];
        for (int i = 0; i < representativeColumns.length; i++) {
            representativeColumnMetaQueries[i] = representativeColumns[i].getMetaQuery();
        }

        // Default mode needs exactly one representative column whose input name equals the
        // configured key, ignoring case; for example an input named "TimeFrameKey" matches the
        // default "timeframekey".
        boolean isUsingDefaultSetRepresentative = (representativeColumns.length == 1 && representativeColumns[0].getColumnName() != null && representativeColumns[0].getInputColumnName()
                .equalsIgnoreCase(this.defaultKeyColumns));

        this.info.setUsingDefaultSetRepresentative(isUsingDefaultSetRepresentative);
        this.info.setRepresentativeColumnMetaQueries(representativeColumnMetaQueries);
        this.info.setByColumnKey(byColumnKey);
    }

    protected void updateCompareValueColumnMetaQueryIfNeeded(SearchDataModelEvent event) {
        SearchDataMetaQuery compareValueColumnMetaQuery = this.info.getCompareValueColumnMetaQuery();
        if (compareValueColumnMetaQuery == null) {
            SearchDataModelMeta meta = event.getMeta();
            if (meta == null) {
                log.error("No meta when trying to update the compare value column meta query", new Exception());
                return;
            }

            SearchDataMetaColumnInfo[] columns = meta.getColumns();
            if (columns == null) {
                log.error("No columns when trying to update the compare value column meta query", new Exception());
                return;
            }

            String byColumnKey = this.info.getByColumnKey();
            // A by-column key is used only if the event's meta really contains that column;
            // otherwise the search falls through to function columns.
            if (byColumnKey != null) {
                SearchDataMetaQuery byColumnMetaQuery = new SearchDataMetaQuery(byColumnKey);
                if (meta.getColumnInfoByMeta(byColumnMetaQuery) != null) {
                    compareValueColumnMetaQuery = byColumnMetaQuery;
                }
            }

            if (compareValueColumnMetaQuery == null) {
                // There is no break, so when several function columns exist the last one wins; if
                // none exists the stored query stays null and the lookup runs again on the next
                // event.
                for (int i = 0; i < columns.length; i++) {
                    SearchDataMetaColumnInfo column = columns[i];
                    if (column.isFunctionColumn()) {
                        compareValueColumnMetaQuery = column.getMetaQuery();
                    }
                }
            }
            this.info.setCompareValueColumnMetaQuery(compareValueColumnMetaQuery);
        }
    }

    @Override
    public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
        SearchDataModelEvent event = query.getEvent();

        // Must run before getValueForCompare, which reads the query resolved here.
        updateCompareValueColumnMetaQueryIfNeeded(event);

        //		if no compareResult - create one
        if (this.compareResult == null) {
            this.compareResult = new CompareResult();
        }

        //		get the set representative value
        String setRepresentative = getSetRepresentative(event);

        //		update the keys if needed
        updateSetRepresentativeKeysIfNeeded(setRepresentative);

        double valueForCompare = getValueForCompare(event);
        // Any set other than the "from" key writes the "to" value, including a third set that
        // matched neither key.
        if (setRepresentative.equals(this.compareResult.getFromKey())) {
            this.compareResult.setFromValue(valueForCompare);
        } else {
            this.compareResult.setToValue(valueForCompare);
        }
    }

    @Override
    public void doFinal(SearchDataDoFinalRequest request) {
        if (this.resultModel == null) {
            this.resultModel = createResultModel();
        }

        SearchResultTableDataModel model = (SearchResultTableDataModel)this.resultModel;

        if (isReusable()) {
            model.clear();
        }

        if (this.compareResult == null) {
            return;
        }

        SearchResultTableDataRow tableDataRow = new SearchResultTableDataRow();

        Double fromValue = this.compareResult.getFromValue();
        Double toValue = this.compareResult.getToValue();

        double diff;

        CompareStatus status;
        // A side that received no events counts as 0 in the row; for example only to = 5 gives
        // from 0, to 5, diff 5 and status New.
        if (fromValue == null) {
            status = CompareStatus.New;
            diff = toValue;
            fromValue = 0D;
        } else
        if (toValue == null) {
            status = CompareStatus.Gone;
            diff = fromValue;
            toValue = 0D;
        } else {
            // Example: from 10 and to 7 give -3, so status Decreased and the row shows 3 after the
            // abs below; the sign survives only in the status.
            diff = toValue - fromValue;
            if (diff == 0) {
                status = CompareStatus.NoChange;
            } else
            if (diff > 0) {
                status = CompareStatus.Increased;
            } else {
                status = CompareStatus.Decreased;
            }
        }
        diff = Math.abs(diff);

        int len = this.compareCols.length;

        Object[] data = new Object[len];
        // Cells before the last four stay null when more than four columns are configured.
        data[len - 4] = fromValue;
        data[len - 3] = toValue;
        data[len - 2] = diff;
        data[len - 1] = status.getDesc();

        tableDataRow.setData(data);

        model.addRow(tableDataRow);
    }

    @Override
    public void mergeFunction(SearchDataComputationFunction func) throws Exception {
        super.mergeFunction(func);

        CompareFunctionSearchComputationFunction other = (CompareFunctionSearchComputationFunction)func;

        if (other.compareResult != null) {
            if (this.compareResult == null) {
                // Cloning instead of taking the reference keeps later merges into this result from
                // changing the other function's state.
                this.compareResult = (CompareResult)other.compareResult.clone();
            } else {
                this.compareResult.merge(other.compareResult);
            }
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        CompareFunctionSearchComputationFunction cloned = (CompareFunctionSearchComputationFunction)super.clone();
        if (this.compareResult != null) {
            cloned.compareResult = (CompareResult)this.compareResult.clone();
        }

        if (!isReusable()) {
            // A non-reusable copy gets a fresh model so its rows are not added to the original's
            // model; reusable copies share it and doFinal clears it first.
            cloned.resultModel = cloned.createResultModel();
        }
        return cloned;
    }

    protected double getValueForCompare(SearchDataModelEvent event) {
        Object dataByMeta = event.getDataByMeta(this.info.getCompareValueColumnMetaQuery());
        // Any non-number, including a null cell or an unresolved column, is logged and counted as
        // 0.
        if (dataByMeta instanceof Number) {
            return ((Number)dataByMeta).doubleValue();
        }

        log.error("Could not get value for compare as dataByMeta is not a number: " + dataByMeta + ". Returning 0.", new Exception());
        return 0D;
    }

    /**
     * In default mode "current" becomes the "to" key and the first other set becomes "from".
     * Otherwise the first two distinct sets fill "from" then "to": sets A, B, C set from = A and
     * to = B, and C changes no key.
     */
    protected void updateSetRepresentativeKeysIfNeeded(String setRepresentative) {
        if (this.info.isUsingDefaultSetRepresentative()) {
            if ("current".equals(setRepresentative)) {
                this.compareResult.setToKey(setRepresentative);
            } else
            if (this.compareResult.getFromKey() == null) {
                this.compareResult.setFromKey(setRepresentative);
            }
        } else {
            if (this.compareResult.getFromKey() == null && !setRepresentative.equals(this.compareResult.getToKey())) {
                this.compareResult.setFromKey(setRepresentative);
            } else
            if (this.compareResult.getToKey() == null && !setRepresentative.equals(this.compareResult.getFromKey())) {
                this.compareResult.setToKey(setRepresentative);
            }
        }
    }

    protected String getSetRepresentative(SearchDataModelEvent event) {
        // Null cells are skipped, so values "eu" and 3 give "eu_3"; with no queries, or only null
        // cells, the result is the empty string.
        StringJoiner joiner = new StringJoiner("_");
        SearchDataMetaQuery[] representativeColumnMetaQueries = this.info.getRepresentativeColumnMetaQueries();
        if (representativeColumnMetaQueries != null) {
            for (int i = 0; i < representativeColumnMetaQueries.length; i++) {
                Object dataByMeta = event.getDataByMeta(representativeColumnMetaQueries[i]);
                if (dataByMeta != null) {
                    joiner.add(String.valueOf(dataByMeta));
                }
            }
        } else {
            log.error("Can't get set rep as there are not representativeColumnMetaQueries", new Exception());
        }
        return joiner.toString();
    }

    @Override
    public void init() {
        super.init();
        this.resultModel = createResultModel();
        if (this.resultModel != null) {
            this.resultModel.setCpuLimit(getCpuLimit());
        }
    }

    protected SearchResultDataModel createResultModel() {
        SearchResultTableDataModel model = new SearchResultTableDataModel();

        SearchComputationColumnInfo[] operationColumns = this.info.getColumnsInfo();
        if (operationColumns != null) {
            int length = operationColumns.length;

            SearchDataMetaColumnInfo[] columns = new SearchDataMetaColumnInfo[length];
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    boolean isLast = i == length - 1;
                    // Every column but the last is numeric; the last holds the status text,
                    // matching the row built in doFinal.
                    columns[i] = new SearchDataMetaColumnInfo(operationColumns[i].getShowName(),
                            isLast ? "string" : "number",
                            "");
                    columns[i].setFunctionColumn(true);
                    columns[i].setGroupTypeKey(operationColumns[i].getShowName());
                    columns[i].setLinkable(false);
                    columns[i].setLinkableName(null);
                }
            }
            model.setMeta(columns);
        }
        return model;
    }

    @Override
    public boolean isMergeFunction() {
        return true;
    }

    @Override
    public boolean isFunction() {
        return true;
    }
}
