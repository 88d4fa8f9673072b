/*
 * Section stored under key "data" that carries a data filter query, a date-range key and a
 * collect-all flag to and from the builder.
 */
package zalmerio.middleware.bl.manager.addata.logparams.advanced;

import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.util.DateUtil;

public class DataLogAdvancedSection extends AbstractLogAdvancedSection
{
  public static final String ADVANCED_SETTINGS_KEY = "data";
  private static final long serialVersionUID = 6557507373549576968L;

  protected String filterOutQuery;
  protected String datesRangeStr;
  protected boolean collectAllData;
  
  public DataLogAdvancedSection()
  {
  }

  @Override
  public void updateBuilder(SimpleLogBrowserBuilder builder) throws Exception
  {
    // The query is written even when null, unlike the date range below.
    builder.setDataFilterQuery(filterOutQuery);
    // With no date range the builder keeps whatever date filter it already has. The range key is
    // stored next to the parsed DateFilter so that updateFromBuilder can read the key back instead
    // of the filter.
    if (datesRangeStr != null)
    {
      DateFilter dateFilter = DateUtil.getDateFilterFromTimeFrameKey(datesRangeStr, -1L, false, false);
      builder.setDataDateFilter(dateFilter);
      builder.setDataDateFilterStr(datesRangeStr);
    }
    // Always written because it is a primitive; a section deserialized without this property sends
    // false.
    builder.setCollectAllData(collectAllData);
  }

  @Override
  public void updateFromBuilder(SimpleLogBrowserBuilder builder) throws Exception
  {
    // Reads back only the query, range key and flag, not the parsed DateFilter. The range is
    // rebuilt from the key on the next updateBuilder.
    filterOutQuery = builder.getDataFilterQuery();
    builder.getLogBrowserManager();
    datesRangeStr = builder.getDataDateFilterStr();
    collectAllData = builder.isCollectAllData();
  }

  public String getFilterOutQuery()
  {
    return filterOutQuery;
  }

  public void setFilterOutQuery(String filterOutQuery)
  {
    this.filterOutQuery = filterOutQuery;
  }

  @Override
  public String getKey()
  {
    return ADVANCED_SETTINGS_KEY;
  }

  public String getDatesRangeStr()
  {
    return datesRangeStr;
  }

  public void setDatesRangeStr(String datesRangeStr)
  {
    this.datesRangeStr = datesRangeStr;
  }

  public boolean isCollectAllData()
  {
    return collectAllData;
  }

  public void setCollectAllData(boolean collectAllData)
  {
    this.collectAllData = collectAllData;
  }
}
