/*
 * Input for the analytics extra data's init: the member results to merge, the analytics types to
 * keep, and a cap on tooltip entries.
 */
package zalmerio.eye.site.ui.charts.view.data;

import java.util.HashSet;

import zalmerio.eye.computation.ComputationResults;

public class ZalmeRioChartDataAnalyticsExtraDataInitRequest extends ZalmeRioChartDataExtraDataInitRequest
{
	private ComputationResults[] memberResults;
	private HashSet<String> analyticsTypesToInclude;
	/**
	 * Defaults to 0, which init treats as no limit, like any negative value.
	 */
	private int maxTooltipEntries;

	public ComputationResults[] getMemberResults()
	{
		return memberResults;
	}

	public void setMemberResults(ComputationResults[] memberResults)
	{
		this.memberResults = memberResults;
	}

	public HashSet<String> getAnalyticsTypesToInclude()
	{
		return analyticsTypesToInclude;
	}

	public void setAnalyticsTypesToInclude(HashSet<String> analyticsTypesToInclude)
	{
		this.analyticsTypesToInclude = analyticsTypesToInclude;
	}

	public int getMaxTooltipEntries()
	{
		return maxTooltipEntries;
	}

	public void setMaxTooltipEntries(int maxTooltipEntries) {
		this.maxTooltipEntries = maxTooltipEntries;
	}
}
