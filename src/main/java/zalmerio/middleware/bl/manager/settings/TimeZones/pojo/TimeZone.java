package zalmerio.middleware.bl.manager.settings.TimeZones.pojo;

import zalmerio.middleware.bl.commons.PlainModel;

/**
 * A time zone offered in the settings: its id (the zone id, or "default") and the name shown.
 */
public class TimeZone extends PlainModel {

	private static final long serialVersionUID = -6021758390468833410L;

}
