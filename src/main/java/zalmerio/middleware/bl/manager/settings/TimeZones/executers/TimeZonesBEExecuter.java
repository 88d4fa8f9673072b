/*
 * Feeds the list view with the time zone entries from TimeZonesHelper, creating a new helper on
 * each call, and reports that producing the list is not audited.
 */
package zalmerio.middleware.bl.manager.settings.TimeZones.executers;

import java.util.List;

import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.manager.settings.TimeZones.TimeZonesHelper;

public class TimeZonesBEExecuter extends ListViewBEExecuter{

	@Override
	protected List<Object> getListModel() throws Exception {
		TimeZonesHelper helper = new TimeZonesHelper();
		return convert(helper.getTimeZones(), new Object());
	}
	@Override
	public AuditMessage getAuditMessage() {
		return NO_AUDIT;
	}

}
