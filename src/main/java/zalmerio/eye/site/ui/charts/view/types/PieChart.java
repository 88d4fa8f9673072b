package zalmerio.eye.site.ui.charts.view.types;

import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;

/**
 * Pie chart type with no settings beyond those of ZalmeRioChart.
 */
public class PieChart extends ZalmeRioChart
{
	
	
}
