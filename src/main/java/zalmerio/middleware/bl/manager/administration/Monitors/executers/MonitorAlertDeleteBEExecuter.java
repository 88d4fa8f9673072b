/*
 * Removes the selected alerts from both alert lists of a monitor model and writes one audit entry
 * per id for each list processed. It always reports true, whether or not anything was removed.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.executers;

import java.util.List;

import zalmerio.middleware.bl.commons.ModelMultiSelection;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditWriter;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.MonitorModel;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.Alert;

public class MonitorAlertDeleteBEExecuter extends MonitorBEExecuter{

	private ModelMultiSelection alertsIds;
	
	
	@Override
	public Object executeProcess(MonitorModel model) throws Exception 
	{
		if (model.getFailureAlerts() != null) 
		{
			removeAlerts(model.getFailureAlerts());
			
		}
		
		if (model.getPositiveAlerts() != null) 
		{
			removeAlerts(model.getPositiveAlerts());
		}
		return true;
	}
	
	/**
	 * List.remove matches with equals, so a probe Alert carrying only the id removes an entry only
	 * when Alert equality treats the two as equal. The list passed in is changed in place.
	 */
	private void removeAlerts(List<Object> alerts) 
	{
		// A null selection makes this a no-op.
		if (alerts != null && alertsIds != null) 
		{
			for (String id : this.alertsIds.getIds()) 
			{
				Alert temp = new Alert();
				temp.setId(id);
				alerts.remove(temp);
				// Runs for each id on each list, whether or not that id was found. With both lists
				// present, each id is audited twice.
				AuditWriter.audit(getUserContext(), "Delete alert: " + id, AuditActionType.DELETE);
			}
			
		}
	}


	public ModelMultiSelection getAlertsIds() {
		return alertsIds;
	}


	public void setAlertsIds(ModelMultiSelection alertsIds) {
		this.alertsIds = alertsIds;
	}
}
