/*
 * Data model for the monitors table: ok and alert counts plus the monitor results. Its constructor
 * fixes the type and response type to "monitors", and it builds a table view builder bound to
 * itself alone.
 */
package zalmerio.eye.site.ui.general.models.monitors;

import zalmerio.eye.site.ui.general.ZalmeRioDataModel;
import zalmerio.eye.site.ui.general.view.ZalmeRioGeneralViewBuilder;

public class MonitorsDataModel extends ZalmeRioDataModel
{
	protected long alert = 0;
	protected long ok = 0;
	protected MonitorDataModelResult[] monitors;
	
	public MonitorsDataModel() 
	{
		this.type = "monitors";
		// The type must be set first, since it is passed on as the response type.
		this.setResponseType(this.type);
	}
	
	public MonitorDataModelResult[] getMonitors()
	{
		return monitors;
	}
	
	public void setMonitors(MonitorDataModelResult[] monitors)
	{
		this.monitors = monitors;
	}

	public long getAlert() 
	{
		return alert;
	}

	public void setAlert(long alert) 
	{
		this.alert = alert;
	}

	public long getOk() 
	{
		return ok;
	}

	public void setOk(long ok) 
	{
		this.ok = ok;
	}
	
	@Override
	public ZalmeRioGeneralViewBuilder createViewBuilder()
	{
		MonitorsTableZalmeRioGeneralViewBuilder result = new MonitorsTableZalmeRioGeneralViewBuilder();
		// The builder gets a one-element array holding only this model.
		result.setModels(new ZalmeRioDataModel[] {this});
		
		return result;	
	}
}
