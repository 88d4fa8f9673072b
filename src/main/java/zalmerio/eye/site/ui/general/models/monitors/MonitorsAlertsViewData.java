/*
 * Holds the data for a monitors-alerts view: the alert results and per-priority header data, each
 * set and read through plain accessors.
 */
package zalmerio.eye.site.ui.general.models.monitors;

import zalmerio.eye.site.ui.general.models.highlisghts.HighlightsViewData;
import zalmerio.eye.site.ui.general.view.pojo.ZalmeRioViewData;

public class MonitorsAlertsViewData extends ZalmeRioViewData
{
	protected MonitorAlertViewResult[] alerts;
	/**
	 * One entry per priority shown in the view's header.
	 */
	protected HighlightsViewData[] prioritiesData;

	public MonitorAlertViewResult[] getAlerts()
	{
		return alerts;
	}

	public void setAlerts(MonitorAlertViewResult[] alerts)
	{
		this.alerts = alerts;
	}

	public HighlightsViewData[] getPrioritiesData()
	{
		return prioritiesData;
	}

	public void setPrioritiesData(HighlightsViewData[] prioritiesData)
	{
		this.prioritiesData = prioritiesData;
	}
}
