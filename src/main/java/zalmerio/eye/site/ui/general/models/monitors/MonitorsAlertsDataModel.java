/*
 * Wraps an array of alerts, an array of priority names and a map from string to long as a data
 * model whose type is monitorsAlerts, and hands itself to a
 * MonitorsAlertsTableZalmeRioGeneralViewBuilder when a view is requested.
 */
package zalmerio.eye.site.ui.general.models.monitors;

import java.util.Map;

import zalmerio.eye.site.ui.general.ZalmeRioDataModel;
import zalmerio.eye.site.ui.general.view.ZalmeRioGeneralViewBuilder;

public class MonitorsAlertsDataModel extends ZalmeRioDataModel {

	protected MonitorAlertDataModelResult alerts[];
	protected String[] priorities;
	protected Map<String,Long> prioritesMap;

	public MonitorsAlertsDataModel() {
		super();
		this.type = "monitorsAlerts";
		// Copies the type into the response type, so both read monitorsAlerts from construction
		// on.
		this.setResponseType(this.type);
	}

	public MonitorAlertDataModelResult[] getAlerts() {
		return alerts;
	}

	public void setAlerts(MonitorAlertDataModelResult[] alerts) {
		this.alerts = alerts;
	}

	public String[] getPriorities() {
		return priorities;
	}

	public void setPriorities(String[] priorities) {
		this.priorities = priorities;
	}

	public Map<String, Long> getPrioritesMap() {
		return prioritesMap;
	}

	public void setPrioritesMap(Map<String, Long> prioritesMap) {
		this.prioritesMap = prioritesMap;
	}

	@Override
	public ZalmeRioGeneralViewBuilder createViewBuilder(){
		MonitorsAlertsTableZalmeRioGeneralViewBuilder result = new MonitorsAlertsTableZalmeRioGeneralViewBuilder();
		// The builder receives this model as the only element of its models array.
		result.setModels(new ZalmeRioDataModel[] {this});

		return result;
	}

}
