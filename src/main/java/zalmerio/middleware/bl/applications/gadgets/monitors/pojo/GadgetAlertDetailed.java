/*
 * Pairs an events-detail object with an entities-detail object for one alert, with no logic of its
 * own.
 */
package zalmerio.middleware.bl.applications.gadgets.monitors.pojo;

public class GadgetAlertDetailed {
	/**
	 * Both parts start null until set, and callers must allow either one to be missing.
	 */
	protected GadgetAlertEventsDetailed eventsDetailed;
	protected GadgetAlertEntitiesDetailed entitiesDetailed;

	public GadgetAlertEventsDetailed getEventsDetailed() {
		return eventsDetailed;
	}
	public void setEventsDetailed(GadgetAlertEventsDetailed eventsDetailed) {
		this.eventsDetailed = eventsDetailed;
	}
	public GadgetAlertEntitiesDetailed getEntitiesDetailed() {
		return entitiesDetailed;
	}
	public void setEntitiesDetailed(GadgetAlertEntitiesDetailed entitiesDetailed) {
		this.entitiesDetailed = entitiesDetailed;
	}
	
	
}
