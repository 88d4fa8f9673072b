/*
 * Saves one alert onto a monitor model. An inner AlertFormSaveBEExeucter turns the form values
 * into an Alert. This class gives it an id, lets AlertsHandler update its extra parameters, and
 * adds it to the positive or failure list. init must run first so that both executers share the
 * request.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.executers;

import java.util.Map;

import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditWriter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.MonitorModel;
import zalmerio.middleware.bl.manager.administration.alerts.AlertsHandler;
import zalmerio.middleware.bl.manager.administration.alerts.exceuters.AlertFormSaveBEExeucter;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.Alert;

public class MonitorAlertSaveBEExecuter extends MonitorBEExecuter{

	private AlertFormSaveBEExeucter executer;
	private boolean isPositive;
	private String alertId;
	
	public MonitorAlertSaveBEExecuter(String type) 
	{
		// The type is passed straight to the inner form executer, which does the form-to-Alert
		// work.
		this.executer = new AlertFormSaveBEExeucter(type);
	}
	
	@Override
	public Object executeProcess(MonitorModel model) throws Exception {
		AlertsHandler alertsHandler = new AlertsHandler();
		// Reads the values given earlier through setMapValues.
		Alert alert = (Alert)executer.execute();
		
		
		// A null alertId means a new alert. An existing id is reused, so editing keeps the alert's
		// identity.
		boolean isNew = this.alertId == null;
		if (isNew) 
		{
			String id = String.valueOf(System.currentTimeMillis());
			if (alert.getName() != null && alert.getName().length() > 0) 
			{
				// Example: a name N at millisecond t gives the id "<N with special characters
				// replaced>_t". Without a name, the id is t alone.
				id = ZalmerioUtil.replaceSpecialCharectersFromId(alert.getName()) + "_" + id;
			}
			// Stored back on the executer, so the audit message and any later call on this
			// instance use the same id.
			this.alertId = id;
		}
		alert.setId(this.alertId);
		alertsHandler.updateExtraParams(alert);
		// isPositive defaults to false, so alerts go to the failure list unless the caller sets
		// it.
		if (isPositive) 
		{
			model.addPositiveAlert(alert);
		} else 
		{
			model.addFailureAlert(alert);
		}
		
		AuditWriter.audit(getUserContext(), "Update alert: " + this.alertId , isNew ? AuditActionType.ADD :  AuditActionType.CHANGE);
		
		return alert;
	}
	
	public void setMapValues(Map<String,Object> mapValues) 
	{
		executer.setValues(mapValues);
	}

	public boolean isPositive() {
		return isPositive;
	}

	public void setPositive(boolean isPositive) {
		this.isPositive = isPositive;
	}

	public String getAlertId() {
		return alertId;
	}

	public void setAlertId(String alertId) {
		this.alertId = alertId;
	}

	
	/**
	 * The inner executer gets the same request, so it runs with the same context as this one.
	 */
	@Override
	public void init(BERequest request) throws Exception 
	{
		super.init(request);
		if (this.executer != null) {
			this.executer.init(request);
		}
	}
	
}
