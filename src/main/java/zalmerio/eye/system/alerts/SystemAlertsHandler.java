/*
 * Base for alert senders: a subclass implements init and sendAlert, each reporting success as a
 * boolean, and carries an id and a configuration object set by callers.
 */
package zalmerio.eye.system.alerts;

public abstract class SystemAlertsHandler {
	protected String id;
	protected SystemAlertsHandlerConfiguration alertsHandlerConfiguration;
	
	public abstract boolean init();
	
	public abstract boolean sendAlert(SystemAlert alert);

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public SystemAlertsHandlerConfiguration getAlertsHandlerConfiguration() {
		return alertsHandlerConfiguration;
	}

	public void setAlertsHandlerConfiguration(SystemAlertsHandlerConfiguration alertsHandlerConfiguration) {
		this.alertsHandlerConfiguration = alertsHandlerConfiguration;
	}

}
