/*
 * Computes an arithmetic mean over one column by converting each non-null value to double and
 * keeping a running sum and count. The final result is sum divided by count. In merge-data mode
 * the sum and count are exported under names derived from the result column. mergeFunction adds
 * another average's totals, so partial averages from separate runs combine exactly.
 */
package zalmerio.eye.search.computation.function;

import java.util.Arrays;
import java.util.Date;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchResultEventMergedData;
import zalmerio.eye.search.data.impl.common.FunctionSearchResultEventMergedData;

public class SearchDataComputationAvgFunction extends SearchDataComputationColumnFunction {
  private static final long serialVersionUID = 8527437519364113744L;
  /**
   * count is a double, which lets subclasses add pre-counted amounts rather than only increment by
   * one.
   */
  protected double sum = 0;
  protected double count = 0;

  @Override
  public void processData(Object data) {
    if (data == null) {
      return;
    }
    // Unparseable strings become NaN and are skipped without counting; values of unsupported types
    // convert to 0 and are still counted.
    double dataNum = getDatumAsDouble(data);
    if (!Double.isNaN(dataNum)) {
      sum += dataNum;
      count++;
    }
  }

  /**
   * Numbers use doubleValue, strings go through convertToNumber, dates become epoch milliseconds,
   * and any other value, including null, yields 0.
   */
  protected double getDatumAsDouble( Object data) {
    double dataNum = 0;
    if (data instanceof Number) {
      dataNum = ((Number) data).doubleValue();
    } else if (data instanceof String) {
      dataNum = convertToNumber((String) data);
    } else if (data instanceof Date) {
      dataNum = ((Date) data).getTime();
    }
    return dataNum;
  }

  @Override
  protected Object getColumnDataResult(SearchDataDoFinalRequest request) {
    // With nothing counted, the default value is returned while empty data is ignored; once
    // processEmptyEvent clears that flag, 0 is returned instead.
    if (count == 0) {
      if (isIgnoreEmptyData()) {
        return getDefaultValue();
      }
      return Double.valueOf(0);
    } else {
      // Example: values 2, 4 and 9 give 15 / 3 = 5.0.
      double result = sum / count;
      return Double.valueOf(result);
    }
  }

  @Override
  public SearchResultEventMergedData getMergedData() {
    String functionMainName = getFunctionMainName();
    if (functionMainName != null) {
      FunctionSearchResultEventMergedData result = new FunctionSearchResultEventMergedData();
      // Keys are the main column name plus _sum and _count, the same names getMetaColumnInfo
      // declares as extra columns.
      result.addData(functionMainName + "_sum", Double.valueOf(this.sum));
      result.addData(functionMainName + "_count", Double.valueOf(this.count));
      return result;
    }
    return null;
  }

  @Override
  protected SearchDataMetaColumnInfo getMetaColumnInfo() {
    SearchDataMetaColumnInfo result = new SearchDataMetaColumnInfo("Avg", "number", "");
    result.setGroupTypeKey(createGroupKeyWithColumn("simplefunc"));
    String functionMainName = getFunctionMainName();
    if (functionMainName != null) {
      result.setExtraColumnsMetaQueries(
          Arrays.asList(new SearchDataMetaQuery[] {new SearchDataMetaQuery(functionMainName + "_sum"),
              new SearchDataMetaQuery(functionMainName + "_count")}));
    }
    return result;
  }

  @Override
  public boolean isMergeFunction() {
    return true;
  }

  @Override
  public void mergeFunction( SearchDataComputationFunction func) throws Exception {
    // Event data is merged first, and totals are added only from another average. Example: sums 10
    // and 6 with counts 2 and 1 merge to 16 / 3.
    super.mergeFunction(func);
    if ((func instanceof SearchDataComputationAvgFunction)) {
      SearchDataComputationAvgFunction avgFunc = (SearchDataComputationAvgFunction) func;
      this.sum += avgFunc.sum;
      this.count += avgFunc.count;
    }
  }
}
