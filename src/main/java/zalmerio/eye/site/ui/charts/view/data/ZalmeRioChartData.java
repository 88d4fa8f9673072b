/*
 * Base chart data point whose only state is an optional extra data object, null until set.
 */
package zalmerio.eye.site.ui.charts.view.data;

public class ZalmeRioChartData
{
	protected ZalmeRioChartDataExtraData extraData;

	public ZalmeRioChartDataExtraData getExtraData() {
		return extraData;
	}

	public void setExtraData(ZalmeRioChartDataExtraData extraData) {
		this.extraData = extraData;
	}
}
