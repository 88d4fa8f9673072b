/*
 * Input for the analytics extra data's update: radius values paired with total thresholds, a
 * marker symbol, and a risk model for the fill color.
 */
package zalmerio.eye.site.ui.charts.view.data;

import zalmerio.eye.reports.health.ui.HealthViewRiskModel;

public class ZalmeRioChartDataAnalyticsExtraDataUpdateRequest extends ZalmeRioChartDataExtraDataUpdateRequest
{
	/**
	 * Read alongside totals: markerRadius[i-1] applies to the first totals[i] that the total does
	 * not exceed.
	 */
	private int[] markerRadius;
	private String markerSymbol;
	private long[] totals;
	private HealthViewRiskModel riskModel;
	
	public String getMarkerSymbol()
	{
		return markerSymbol;
	}

	public void setMarkerSymbol(String markerSymbol)
	{
		this.markerSymbol = markerSymbol;
	}

	public int[] getMarkerRadius()
	{
		return markerRadius;
	}

	public void setMarkerRadius(int[] markerRadius)
	{
		this.markerRadius = markerRadius;
	}

	public long[] getTotals()
	{
		return totals;
	}

	public void setTotals(long[] totals)
	{
		this.totals = totals;
	}

	public HealthViewRiskModel getRiskModel()
	{
		return riskModel;
	}

	public void setRiskModel(HealthViewRiskModel riskModel)
	{
		this.riskModel = riskModel;
	}
}
