/*
 * Tracks one portal gadget during execution: its state string and its latest data request and
 * response. The STARTED, RUNNING and FINISHED constants name the states, but nothing here checks
 * the order in which they are set.
 */
package zalmerio.eye.apps.runtime;

import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.ui.WidgetDataResponse;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;

public class GadgetRuntime {

	public final static String STARTED = "started";
	public final static String RUNNING = "running";
	public final static String FINISHED = "finished";
	
	protected PortalGadget gadget = null;
	/**
	 * Empty until a state is set, so it matches none of the named states at first.
	 */
	protected String state = "";
	protected WidgetDataResponse widgetDataResponse;
	protected WidgetDataRequest widgetDataRequest;
	
	public GadgetRuntime() {
	}
	
	public GadgetRuntime(PortalGadget gadget) {
		this.gadget = gadget;
	}
	
	public PortalGadget getGadget() {
		return gadget;
	}
	
	public void setGadget(PortalGadget gadget) {
		this.gadget = gadget;
	}
	
	public WidgetDataResponse getWidgetDataResponse() {
		return widgetDataResponse;
	}
	
	public void setWidgetDataResponse(WidgetDataResponse widgetDataResponse) {
		this.widgetDataResponse = widgetDataResponse;
	}
	
	public String getState() {
		return state;
	}
	
	public void setState(String state) {
		this.state = state;
	}
	
	public WidgetDataRequest getWidgetDataRequest() {
		return widgetDataRequest;
	}
	
	public void setWidgetDataRequest(WidgetDataRequest widgetDataRequest) {
		this.widgetDataRequest = widgetDataRequest;
	}
}
