/*
 * Holds the data for a monitors view: the per-monitor results plus optional alert and OK highlight
 * totals. MonitorsZalmeRioGeneralViewBuilder fills only monitors, so both totals stay null there.
 */
package zalmerio.eye.site.ui.general.models.monitors;

import zalmerio.eye.site.ui.general.models.highlisghts.HighlightsViewData;
import zalmerio.eye.site.ui.general.view.pojo.ZalmeRioViewData;

public class MonitorsViewData  extends ZalmeRioViewData
{
	/**
	 * Stays null when the model had no monitor array.
	 */
	protected MonitorViewResult[] monitors;
	protected HighlightsViewData totalAlerts;
	protected HighlightsViewData totalOk;
	
	public MonitorViewResult[] getMonitors() 
	{
		return monitors;
	}
	
	public void setMonitors(MonitorViewResult[] monitors) 
	{
		this.monitors = monitors;
	}
	
	public HighlightsViewData getTotalAlerts() 
	{
		return totalAlerts;
	}
	
	public void setTotalAlerts(HighlightsViewData totalAlerts) 
	{
		this.totalAlerts = totalAlerts;
	}
	
	public HighlightsViewData getTotalOk() 
	{
		return totalOk;
	}
	
	public void setTotalOk(HighlightsViewData totalOk) 
	{
		this.totalOk = totalOk;
	}
}
