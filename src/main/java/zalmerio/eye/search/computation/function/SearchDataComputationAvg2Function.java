/*
 * Averages pre-aggregated pairs rather than single values. processEvent gathers one value per
 * configured column into an array aligned with the column index. processData then adds the first
 * element to the inherited sum and the second to the inherited count. The result column is
 * labelled with the last column's show name.
 */
package zalmerio.eye.search.computation.function;

import org.apache.commons.lang3.ArrayUtils;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchResultDataModel;

public class SearchDataComputationAvg2Function extends SearchDataComputationAvgFunction {
  private static final long serialVersionUID = 8527437519364113744L;

  @Override
  public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
    if ((query == null) || (query.getEvent() == null))
      return;
    updateEventData(query.getEvent());
    Object[] datas = null;
    Object data = null;
    if (columnsInfo != null) {
      for (int i = 0; i < columnsInfo.length; i++) {
        SearchComputationColumnInfo columnInfo = columnsInfo[i];
        // With a name-to-value map, each column is looked up by its getLowerTerm key; otherwise
        // the value is read from the event through the column's meta query.
        if (query.getNamesToValues() != null) {
          data = query.getNamesToValues().get(columnInfo.getLowerTerm());
        } else {
          SearchResultDataModel model = query.getModel();
          if ((columnInfo.getResultName() != null) && (columnInfo.getResultName().length() > 0)) {
            // A column bound to a result name that differs from the model's name (ignoring case)
            // abandons the whole event, so no partial pair is recorded.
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
        if (data != null) {
          // The array is created on the first value found; an event yielding nothing passes null,
          // which processData ignores.
          if (datas == null) {
            datas = new Object[columnsInfo.length];
          }
          datas[i] = data;
        }
      }
    }
    processData(datas);
  }

  // The first value is added to the sum, the second to the count.
  @Override
  public void processData(Object data) {
    Object[] datas;
    if ((!(data instanceof Object[]))
        || (((datas = (Object[]) data)).length < 2)) {
      return;
    }
    // Example: {12.5, 3} adds 12.5 to sum and 3 to count, so partial sums and counts combine into
    // one mean; a null element converts to 0.
    double dataNum = getDatumAsDouble(datas[0]);
    if (!Double.isNaN(dataNum))
      sum += dataNum;
    dataNum = getDatumAsDouble(datas[1]);
    if (!Double.isNaN(dataNum))
      count += dataNum;
  }

  @Override
  protected SearchDataMetaColumnInfo getMetaColumnInfo() {
    if (ArrayUtils.isEmpty(columnsInfo))
      return super.getMetaColumnInfo();
    // The last column's show name becomes the label of the single result column.
    String showName = columnsInfo[(columnsInfo.length - 1)].getShowName();
    SearchDataMetaColumnInfo result = new SearchDataMetaColumnInfo(showName, "number", "");
    result.setGroupTypeKey(createGroupKeyWithColumn("simplefunc"));
    return result;
  }
}
