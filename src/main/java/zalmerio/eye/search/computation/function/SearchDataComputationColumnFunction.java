/*
 * Serves as a base for functions that reduce event values to one result. processEvent takes the
 * value of the first configured column that yields one and passes it to processData, which
 * subclasses override to accumulate. doFinal obtains the final value from getColumnDataResult and
 * stores it as the single row, also the totals row, of a one-column table model, attaching merged
 * data in merge mode. The table's first column name is the key prefix for merged data.
 * convertToNumber parses strings under a configuration flag.
 */
package zalmerio.eye.search.computation.function;

import java.io.Serializable;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.SearchResultEventMergedData;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;

public class SearchDataComputationColumnFunction extends SearchDataComputationFunction {
  private static final long serialVersionUID = 7623591012193270737L;
  /**
   * When a full parse fails, the text before the first space is tried, so "12 ms" parses as 12.
   */
  public static final String COLUMN_NUMBER_SEPARATOR = " ";
  protected SearchComputationColumnInfo[] columnsInfo = null;

  /**
   * Read once when the class loads and defaults to true; when set, empty strings and single
   * non-digit characters become NaN before parsing.
   */
  public static final boolean IGNORE_ILLEGAL_CHARS_IN_COLUMN_FUNCTION =
      Configuration
          .getInstance().getPropertiesManager()
          .getPropertyAsBoolean("searchDataComputation.ignoreIllegalCharsInColumnFunction", true);

  public SearchDataComputationColumnFunction() {
    setNumberOfInstances(1);
  }

  /**
   * Builds a one-column table whose meta comes from getMetaColumnInfo, falling back to a Total
   * number column; the first configured column then updates that meta.
   */
  protected SearchResultTableDataModel createTableModel() {
    SearchDataModelMeta metaData = null;
    SearchResultTableDataModel model = new SearchResultTableDataModel();
    if (metaData == null) {
      SearchDataMetaColumnInfo column = getMetaColumnInfo();
      if (column == null) {
        column = new SearchDataMetaColumnInfo("Total", "number", "");
      }
      if ((columnsInfo != null) && (columnsInfo.length > 0)) {
        columnsInfo[0].updateSearchMetaColumn(column);
      }
      SearchDataMetaColumnInfo[] columns = new SearchDataMetaColumnInfo[] {column};
      model.setMeta(columns);
    }
    return model;
  }

  /**
   * Example: prefix "simplefunc" with a first column named bytes gives "simplefunc_bytes"; with no
   * columns the prefix is returned unchanged.
   */
  protected String createGroupKeyWithColumn(String prefixKey) {
    if ((columnsInfo != null) && (columnsInfo.length > 0)) {
      prefixKey += "_" + columnsInfo[0].getColumnName();
    }
    return prefixKey;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    SearchDataComputationColumnFunction result =
        (SearchDataComputationColumnFunction) super.clone();
    // A clone of a non-reusable function gets its own table instead of sharing the original's
    // model.
    if (!isReusable()) {
      result.resultModel = createTableModel();
    }
    return result;
  }

  @Override
  public void init() {
    super.init();
    // The table is created here, so getFunctionMainName and merged data work only after init.
    this.resultModel = createTableModel();
    if (this.resultModel != null)
      this.resultModel.setCpuLimit(getCpuLimit());
  }

  @Override
  public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
    if ((query == null) || (query.getEvent() == null))
      return;

    updateEventData(query.getEvent());

    Object data = null;

    // Columns are tried in order and the first non-null value wins; only that one value, possibly
    // null, reaches processData.
    if (columnsInfo != null) {
      for (int i = 0; i < columnsInfo.length; i++) {
        SearchComputationColumnInfo columnInfo = columnsInfo[i];
        if (query.getNamesToValues() != null) {
          data = query.getNamesToValues().get(columnInfo.getLowerTerm());
        } else {
          SearchResultDataModel model = query.getModel();
          // A column bound to a result name that differs from the model's name (ignoring case)
          // abandons the event before processData runs.
          if ((columnInfo.getResultName() != null) && (columnInfo.getResultName().length() > 0)) {
            if (((model.getName() == null)
                || (!columnInfo.getResultName().equalsIgnoreCase(model.getName())))) {
              return;
            }
          }
          if (isUsedGetEventByMeta()) {
            SearchDataMetaQuery metaQuery = columnInfo.getMetaQuery();
            if (metaQuery != null) {
              data = query.getEvent().getDataByMeta(metaQuery);
            }
          }
        }
        if (data != null)
          break;
      }
    }
    processData(data);
  }

  protected boolean isUsedGetEventByMeta() {
    return true;
  }

  @Override
  public void processEmptyEvent(SearchDataComputationFunctionQuery query) throws Exception {
    // An empty event clears ignoreEmptyData, so empty averages return 0 instead of the default
    // value.
    setIgnoreEmptyData(false);
  }

  public void processData(Object data) {}

  public Object getExternalColumnDataResult() {
    return getColumnDataResult();
  }

  protected Object getColumnDataResult() {
    return null;
  }

  /**
   * doFinal calls this variant; by default it ignores the request and delegates to the no-argument
   * form.
   */
  protected Object getColumnDataResult(SearchDataDoFinalRequest request) {
    return getColumnDataResult();
  }

  protected SearchDataMetaColumnInfo getMetaColumnInfo() {
    return null;
  }

  @Override
  public void doFinal(SearchDataDoFinalRequest request) {
    // doFinal also works when init was never called, by creating the table on demand.
    if (this.resultModel == null) {
      this.resultModel = createTableModel();
    }
    SearchResultTableDataModel model = (SearchResultTableDataModel) this.resultModel;
    // Reusable functions clear the model so repeated doFinal calls do not pile up rows.
    if (isReusable()) {
      model.clear();
    }
    Object data = getColumnDataResult(request);
    // A null result leaves the model with no rows.
    if (data != null) {
      SearchResultTableDataRow row = new SearchResultTableDataRow();
      row.setData(new Object[] {data});
      model.addRow(row);
      model.setTotalRowsEvent(row);
      if (request != null && request.isMergeDataMode()) {
        SearchResultEventMergedData mergedData = getMergedData();
        if (mergedData != null)
          row.setMergedData(mergedData);
      }
    }
    setResultModel(model);
  }

  @Override
  public void resume() {
    // An existing model is replaced with a fresh table; a missing one stays null until doFinal
    // creates it.
    if (this.resultModel != null) {
      this.resultModel = createTableModel();
    }
  }

  public SearchComputationColumnInfo[] getColumnsInfo() {
    return this.columnsInfo;
  }

  public void setColumnsInfo(SearchComputationColumnInfo[] columnsInfo) {
    this.columnsInfo = columnsInfo;
  }

  protected Object getDefaultValue() {
    return null;
  }

  @Override
  public void updateFromFunctionSerialiaze( Serializable ser)
      throws Exception {
    if ((ser instanceof SearchDataComputationFunction)) {
      SearchDataComputationFunction funcSer = (SearchDataComputationFunction) ser;
      mergeFunction(funcSer);
    }
  }

  @Override
  public void mergeFunction( SearchDataComputationFunction func) throws Exception {
    mergeEventData(func);
  }

  @Override
  protected SearchComputationColumnInfo[] getOutgoingUseColumns() {
    return getColumnsInfo();
  }

  @Override
  public long getNumberOfInstances() {
    return 1L;
  }

  @Override
  public long getMemorySize() {
    return super.getMemorySize() + 4;
  }

  @Override
  public void clearResultModel() {
    super.clearResultModel();
    // Clearing also drops the column configuration, so setColumnsInfo is needed again before
    // processing.
    setColumnsInfo(null);
  }

  @Override
  public boolean isFunction() {
    return true;
  }

  @Override
  public void printData(StringBuffer buffer, String prefix) {
    SearchDataMetaColumnInfo column = getMetaColumnInfo();
    String name = column != null ? column.getColumnName() : "value";
    Object dataResult = getColumnDataResult();
    // A null result prints the name followed by a newline; a value is appended without one.
    buffer.append(prefix + name + ":" + (dataResult != null ? dataResult : "\n"));
  }

  /**
   * Trims the text, then parses it as a double; null input gives 0. On failure the text before the
   * first space is tried, so " 3.5 kb " gives 3.5. With no space the result stays 0, and a failing
   * prefix gives NaN.
   */
  protected double convertToNumber(String data) {
    double dataNum = 0;
    if (data != null) {
      String dataStr = data.trim();
      try {
        if (IGNORE_ILLEGAL_CHARS_IN_COLUMN_FUNCTION) {
          if (dataStr.length() == 0) {
            return Double.NaN;
          }
          if (dataStr.length() == 1 && !Character.isDigit(dataStr.charAt(0))) {
            return Double.NaN;
          }
        }
        dataNum = Double.parseDouble(dataStr);
      } catch (Exception e) {
        int index = dataStr.indexOf(COLUMN_NUMBER_SEPARATOR);
        if (index >= 0) {
          dataStr = dataStr.substring(0, index);
          try {
            dataNum = Double.parseDouble(dataStr);
          } catch (Exception e1) {
            dataNum = Double.NaN;
          }
        }
      }
    }
    return dataNum;
  }

  public SearchResultEventMergedData getMergedData() {
    return null;
  }

  /**
   * The name is taken from the result table's first column, falling back to the meta key column.
   * It is null before a model exists, which makes getMergedData return null in the average
   * subclasses.
   */
  public String getFunctionMainName() {
    if (this.resultModel == null)
      return null;
    SearchDataModelMeta metaData = this.resultModel.getMetaData();
    if (metaData == null)
      return null;
    SearchDataMetaColumnInfo[] columns = metaData.getColumns();
    if ((columns != null) && (columns.length > 0)) {
      return columns[0].getColumnName();
    }
    if (metaData.getKeyColumn() != null) {
      return metaData.getKeyColumn().getColumnName();
    }
    return null;
  }
}
