package zalmerio.middleware.bl.applications.gadgets.monitors.pojo;

/**
 * The entities part of one alert's detailed view: the entities the monitor reported for the alert,
 * as parsed from its JSON array.
 */
public class GadgetAlertEntitiesDetailed {
	protected Object[] entities;

	public Object[] getEntities() {
		return entities;
	}
	public void setEntities(Object[] entities) {
		this.entities = entities;
	}
	
	
}
