/*
 * Builds an AnalyticsUnit from a request by turning each analyzer configuration query into an
 * analyzer. Each query is resolved through the AnalyticsConfigurationManager singleton, the
 * resulting configuration goes to AnalyzerFactory, and every non-null analyzer is added to the
 * unit in query order.
 */
package zalmerio.eye.analytics.util;

import java.util.List;

import zalmerio.eye.analytics.AnalyticsUnit;
import zalmerio.eye.analytics.analyzer.AbstractAnalyzer;
import zalmerio.eye.analytics.analyzer.AnalyzerFactory;
import zalmerio.eye.analytics.common.AnalyticsRequest;
import zalmerio.eye.analytics.conf.AnalyticsConfigurationManager;
import zalmerio.eye.analytics.conf.AnalyzerConfiguration;
import zalmerio.eye.analytics.conf.AnalyzerConfigurationQuery;

public class AnalyticsUnitFactory
{
    public static AnalyticsUnit createAnalyticsUnit(AnalyticsRequest request)
    {
        // A missing request or an empty query list yields null rather than an empty unit, so
        // callers must check the result.
        if (request == null || request.getAnalyzerConfigurationQueries() == null || request.getAnalyzerConfigurationQueries().size() == 0)
        {
            return null;
        }
        AnalyticsUnit unit = new AnalyticsUnit();
        AnalyticsConfigurationManager analyticsConfigurationManager = AnalyticsConfigurationManager.getInstance();
        List analyzerConfigurationQueries = request.getAnalyzerConfigurationQueries();
        AnalyzerConfigurationQuery query = null;
        AnalyzerConfiguration configuration = null;
        AbstractAnalyzer analyzer = null;
        for (int i = 0; i < analyzerConfigurationQueries.size(); i++)
        {
            query = (AnalyzerConfigurationQuery) analyzerConfigurationQueries.get(i);
            configuration = analyticsConfigurationManager.getAnalyzerConfiguration(query);
            analyzer = AnalyzerFactory.createAnalyzer(configuration);
            // Queries whose configuration yields no analyzer are skipped, so the unit can end up
            // with fewer analyzers than queries, or with none at all.
            if (analyzer != null)
            {
                unit.addAnalyzer(analyzer);
            }
        }
        return unit;
    }
}
