/*
 * Fills a view object for the monitors model. After the base data is set, each monitor in the
 * model is copied into a MonitorViewResult, field by field through setters. The results go into a
 * MonitorsViewData set as the view's data.
 */
package zalmerio.eye.site.ui.general.models.monitors;

import zalmerio.eye.site.ui.general.view.DefaultZalmeRioGeneralViewBuilder;
import zalmerio.eye.site.ui.general.view.ZalmeRioGeneralViewQuery;
import zalmerio.eye.site.ui.general.view.pojo.DefaultZalmeRioView;

public class MonitorsZalmeRioGeneralViewBuilder extends DefaultZalmeRioGeneralViewBuilder
{
	@Override
	protected void updateData(ZalmeRioGeneralViewQuery query, DefaultZalmeRioView defView)
	{
		super.updateData(query, defView);
		MonitorsDataModel model = ((MonitorsDataModel)getModel());
		// With no model the view keeps only what the base update set.
		if (model == null)
			return;

		MonitorsViewData data = new MonitorsViewData();
		MonitorDataModelResult[] monitors = model.getMonitors();
		// The view data is attached even when the model has no monitors; monitors then stays null.
		if (monitors != null)
		{
			// The output array keeps the model's order and length, one entry per index.
			MonitorViewResult[] viewMonitors = new MonitorViewResult[monitors.length];
			for (int i=0; i<monitors.length; i++)
			{
				MonitorViewResult monitor = new MonitorViewResult();
				monitor.setId(monitors[i].getId());
				monitor.setName(monitors[i].getName());
				monitor.setSchedDesc(monitors[i].getSchedDesc());
				monitor.setRiskLevel(monitors[i].getRiskLevel());
				monitor.setStatus(monitors[i].getStatus());
				monitor.setLastExecution(monitors[i].getLastExecution());
				monitor.setTags(monitors[i].getTags());
				monitor.setPeriod(monitors[i].getPeriod());
				monitor.setTriggers(monitors[i].getTriggers());
				monitor.setExecutions(monitors[i].getExecutions());
				monitor.setQuery(monitors[i].getQuery());
				monitor.setOvertimeLink(monitors[i].getOvertimeLink());
				viewMonitors[i] = monitor;
			}
			data.setMonitors(viewMonitors);
		}

		defView.setData(data);
	}
	
}
