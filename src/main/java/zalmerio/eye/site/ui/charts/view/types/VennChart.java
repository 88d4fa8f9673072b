/*
 * Venn chart type whose one legend string is "doNotShowLegend" until setLegend replaces it.
 */
package zalmerio.eye.site.ui.charts.view.types;

import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;

public class VennChart extends ZalmeRioChart
{
	protected String legend = "doNotShowLegend";
	
	public String getLegend() {
		return legend;
	}

	public void setLegend(String legend) {
		this.legend = legend;
	}
}
