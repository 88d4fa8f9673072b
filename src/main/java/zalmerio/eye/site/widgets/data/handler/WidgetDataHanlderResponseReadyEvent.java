/*
 * Wraps a WidgetDataResponse as an event object; its protected accessors are reachable only from
 * this package and subclasses.
 */
package zalmerio.eye.site.widgets.data.handler;

import zalmerio.eye.site.widgets.data.ui.WidgetDataResponse;

public class WidgetDataHanlderResponseReadyEvent {
	
	protected WidgetDataResponse reponse;
	
	public WidgetDataHanlderResponseReadyEvent(WidgetDataResponse reponse) {
		this.reponse = reponse;
	}
	
	protected WidgetDataResponse getReponse() {
		return reponse;
	}
	protected void setReponse(WidgetDataResponse reponse) {
		this.reponse = reponse;
	}
}
