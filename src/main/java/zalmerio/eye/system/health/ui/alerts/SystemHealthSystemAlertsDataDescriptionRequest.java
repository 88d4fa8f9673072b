/*
 * Carries the data for describing recent system alerts: a title and a description text with fixed
 * defaults, plus an alert repository response set by the caller. These sit alongside whatever the
 * health description request base already holds, and every field is changed through plain getters
 * and setters.
 */
package zalmerio.eye.system.health.ui.alerts;

import zalmerio.eye.system.alerts.data.SystemAlertsRepositoryResponse;
import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;

public class SystemHealthSystemAlertsDataDescriptionRequest extends SystemHealthDataDescriptionRequest {
	protected String				systemAlertsTitle				= "Recent System Alerts";
	protected String				systemAlertsTitleDescription	= "The following system alerts were found";

	/**
	 * Stays null until setSystemAlertsResponse is called; nothing in this class fills it.
	 */
	protected SystemAlertsRepositoryResponse	systemAlertsResponse;

	public SystemHealthSystemAlertsDataDescriptionRequest() {
	}

	public String getSystemAlertsTitle() {
		return systemAlertsTitle;
	}

	public void setSystemAlertsTitle(String systemAlertsTitle) {
		this.systemAlertsTitle = systemAlertsTitle;
	}

	public String getSystemAlertsTitleDescription() {
		return systemAlertsTitleDescription;
	}

	public void setSystemAlertsTitleDescription(String systemAlertsTitleDescription) {
		this.systemAlertsTitleDescription = systemAlertsTitleDescription;
	}

	public SystemAlertsRepositoryResponse getSystemAlertsResponse() {
		return systemAlertsResponse;
	}

	public void setSystemAlertsResponse(SystemAlertsRepositoryResponse systemAlertsResponse) {
		this.systemAlertsResponse = systemAlertsResponse;
	}
}
