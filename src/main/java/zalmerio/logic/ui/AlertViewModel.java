/*
 * Wraps a DbAlertsHandler built from the data session and forwards alert lookups by time range;
 * the one-argument form passes -1 as the end time.
 */
package zalmerio.logic.ui;

import zalmerio.logic.alert.LogicAlert;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.data.DbAlertsHandler;

public class AlertViewModel 
{
	DbAlertsHandler handler=null;
	public AlertViewModel(DataSessionRuntime dataSession)
	{
		handler = new DbAlertsHandler(dataSession);
	}
	
	public LogicAlert[] getLogicAlertsByFilter(long start)
	{
		return getLogicAlertsByFilter(start,-1);
	}
	
	public LogicAlert[] getLogicAlertsByFilter(long start,long end)
	{
		return handler.getLogicAlert(start,end);
	}
}
