/*
 * Abstract task type whose subclasses must supply the id of a system alerts handler.
 */
package zalmerio.eye.automation.tasks.alertshandler;

import zalmerio.eye.automation.tasks.XpoTask;

public abstract class AlertsHandlerTask extends XpoTask {

	public static final String TYPE_ALERTS_HANDLER_TASK = "AlertsHandlerTask";
	
	public abstract String getSystemAlertsHandlerId();

}
