/*
 * Holds the StatisticsResults an analytics run is based on, on top of the shared AnalyticsMetaData
 * fields; the constructor stores them and the setter can replace them later.
 */
package zalmerio.eye.analytics.impl;

import zalmerio.eye.analytics.common.AnalyticsMetaData;
import zalmerio.eye.site.statistics.result.StatisticsResults;

public class AnalyticsStatisticsMetaData extends AnalyticsMetaData
{
    protected StatisticsResults baseResults = null;
    
    public AnalyticsStatisticsMetaData(StatisticsResults baseResults)
    {
        super();
        this.baseResults = baseResults;
    }

    public StatisticsResults getBaseResults()
    {
        return baseResults;
    }

    public void setBaseResults(StatisticsResults baseResults)
    {
        this.baseResults = baseResults;
    }
    
}
