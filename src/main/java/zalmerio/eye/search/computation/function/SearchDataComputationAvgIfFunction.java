/*
 * Accumulates a running sum and count of the values passed to processData and reports their mean
 * as the result. In merge-data mode the sum and count are exposed as named merged data. When
 * another instance of this function is merged, its totals are added, so partial results combine
 * into the exact mean.
 */
package zalmerio.eye.search.computation.function;

import java.util.Arrays;
import java.util.Date;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchResultEventMergedData;
import zalmerio.eye.search.data.impl.common.FunctionSearchResultEventMergedData;

public class SearchDataComputationAvgIfFunction extends SearchDataComputationColumnIfFunction {
  private static final long serialVersionUID = -8096211288153823668L;
  protected double sum = 0;
  protected double count = 0;

  @Override
  public void processData(Object data) {
    if (data == null) {
      return;
    }
    // Numbers use doubleValue, strings use convertToNumber (NaN means skipped), dates become epoch
    // milliseconds, and other types become 0 and are still counted.
    double dataNum = 0;
    if (data instanceof Number) {
      dataNum = ((Number) data).doubleValue();
    } else if (data instanceof String) {
      dataNum = convertToNumber((String) data);
    } else if (data instanceof Date) {
      dataNum = ((Date) data).getTime();
    }
    if (!Double.isNaN(dataNum)) {
      sum += dataNum;
      count++;
    }
  }

  @Override
  protected Object getColumnDataResult() {
    // With nothing counted, the default value is returned while empty data is ignored, otherwise
    // 0.
    if (count == 0) {
      if (isIgnoreEmptyData()) {
        return getDefaultValue();
      }
      return Double.valueOf(0);
    } else {
      // Example: sum 7.5 over count 3 yields 2.5.
      double result = sum / count;
      return Double.valueOf(result);
    }
  }

  @Override
  public SearchResultEventMergedData getMergedData() {
    String functionMainName = getFunctionMainName();
    if (functionMainName != null) {
      FunctionSearchResultEventMergedData result = new FunctionSearchResultEventMergedData();
      // Keys are the main column name plus _sum and _count, matching the extra meta queries
      // declared in getMetaColumnInfo.
      result.addData(functionMainName + "_sum", Double.valueOf(this.sum));
      result.addData(functionMainName + "_count", Double.valueOf(this.count));
      return result;
    }
    return null;
  }

  @Override
  protected SearchDataMetaColumnInfo getMetaColumnInfo() {
    SearchDataMetaColumnInfo result = new SearchDataMetaColumnInfo("AvgIf", "number", "");
    result.setGroupTypeKey(createGroupKeyWithColumn("simplefunc"));
    String functionMainName = getFunctionMainName();
    if (functionMainName != null) {
      // When the main name is known, the _sum and _count columns are declared so merged rows can
      // be read back under the same names.
      result.setExtraColumnsMetaQueries(
          Arrays.asList(new SearchDataMetaQuery[] {new SearchDataMetaQuery(functionMainName + "_sum"),
              new SearchDataMetaQuery(functionMainName + "_count")}));
    }
    return result;
  }

  @Override
  public void mergeFunction(SearchDataComputationFunction func) throws Exception {
    // Event data is merged first; totals are added only when the other function is of this type.
    super.mergeFunction(func);
    if ((func instanceof SearchDataComputationAvgIfFunction)) {
      SearchDataComputationAvgIfFunction avgIfFunc = (SearchDataComputationAvgIfFunction) func;
      this.sum += avgIfFunc.sum;
      this.count += avgIfFunc.count;
    }
  }
}
