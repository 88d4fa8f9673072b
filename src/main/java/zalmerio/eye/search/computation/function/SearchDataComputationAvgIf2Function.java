/*
 * Averages pre-aggregated pairs for events that pass a filter. processEvent builds the filter on
 * first use and drops rejected events. processEvent0 gathers one value per column into an
 * index-aligned array. processData adds the first element to the sum and the second to the count,
 * and the result label comes from the last column's show name.
 */
package zalmerio.eye.search.computation.function;

import java.util.Date;

import org.apache.commons.lang3.ArrayUtils;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.delegate.view.SimpleSearchDataEventFilter;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchResultDataModel;

public class SearchDataComputationAvgIf2Function extends SearchDataComputationAvgIfFunction {
  private static final long serialVersionUID = -8096211288153823668L;

  /**
   * Numbers use doubleValue, strings go through convertToNumber, dates become epoch milliseconds,
   * and any other value or null yields 0.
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
  public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
    if ((query == null) || (query.getEvent() == null))
      return;
    // The filter is built once, on the first event, from the data query, using dataColumnsInfo
    // when set and columnsInfo otherwise; later events reuse it.
    if (this.eventsFilter == null && this.dataQuery != null) {
      eventsFilter = new SimpleSearchDataEventFilter();
      this.eventsFilter.setColumns(this.dataColumnsInfo == null ? this.columnsInfo : this.dataColumnsInfo);
      this.eventsFilter.setFilter(this.dataQuery);
    }
    // If no filter exists, whether set earlier or built here, the event is dropped rather than
    // counted.
    if ((eventsFilter == null) || (!this.eventsFilter.accept(query.getEvent())))
      return;
    processEvent0(query);
  }

  protected void processEvent0(SearchDataComputationFunctionQuery query) throws Exception {
    if ((query == null) || (query.getEvent() == null))
      return;
    // Event data is updated only for events the filter accepted.
    updateEventData(query.getEvent());

    Object[] datas = null;
    Object data = null;

    if (columnsInfo != null) {
      for (int i = 0; i < columnsInfo.length; i++) {
        SearchComputationColumnInfo columnInfo = columnsInfo[i];
        if (query.getNamesToValues() != null) {
          // With a name-to-value map each column is looked up by its getLowerTerm key; otherwise
          // the value comes from the event through the column's meta query.
          data = query.getNamesToValues().get(columnInfo.getLowerTerm());
        } else {
          SearchResultDataModel model = query.getModel();
          if ((columnInfo.getResultName() != null) && (columnInfo.getResultName().length() > 0)) {
            // A column bound to a result name that differs from the model's name (ignoring case)
            // abandons the whole event.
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
          // Created on the first value found; an event yielding nothing passes null, which
          // processData ignores.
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
    // Example: {"40", 5} adds 40 to sum and 5 to count; a NaN from an unparseable string leaves
    // that total unchanged.
    double dataNum = getDatumAsDouble(datas[0]);
    if (!Double.isNaN(dataNum))
      sum += dataNum;
    dataNum = getDatumAsDouble(datas[1]);
    if (!Double.isNaN(dataNum))
      count += dataNum;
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
      double result = sum / count;
      return Double.valueOf(result);
    }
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
