package zalmerio.eye.site.ui.charts.view.types;

import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;

/**
 * Sankey chart type with no settings beyond those of ZalmeRioChart.
 */
public class SankeyChart extends ZalmeRioChart
{
	
	
}
