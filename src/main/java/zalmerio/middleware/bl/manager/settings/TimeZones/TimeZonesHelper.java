/*
 * Builds the list of time zones a user can pick from. It starts with a "default" entry labelled
 * with the JVM default zone id, then adds one entry per available zone id, using the id as both id
 * and label.
 */
package zalmerio.middleware.bl.manager.settings.TimeZones;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.manager.settings.TimeZones.pojo.TimeZone;

public class TimeZonesHelper 
{
	public List<TimeZone> getTimeZones() {
		List<TimeZone> result = new ArrayList<TimeZone>();
		java.util.TimeZone timezonDef = java.util.TimeZone.getDefault();
		// The default entry is added before the loop so that it heads the list, ahead of the raw
		// zone ids.
		if (timezonDef != null){
			TimeZone timeZone = new TimeZone();
			timeZone.setId("default");
			timeZone.setName("Default [ "+ timezonDef.getID() +"]");
			result.add(timeZone);
		}
		String[] ids = java.util.TimeZone.getAvailableIDs();
		for (String zoneId : ids) {
			TimeZone timeZone = new TimeZone();
			timeZone.setId(zoneId);
			timeZone.setName(zoneId);
			result.add(timeZone);
		}
		return result;
	}
}
