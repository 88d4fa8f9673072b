package zalmerio.eye.site.ui.charts.view.data.sankey;

import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataSet;

/**
 * Adds nothing to ZalmeRioChartDataSet; it only gives Sankey data its own type.
 */
public class SankeyChartDataSet extends ZalmeRioChartDataSet
{
}
