/*
 * Supplies the list view with the charset entries from CharsetsHelper, creating a new helper on
 * each call, and reports that producing the list writes no audit record.
 */
package zalmerio.middleware.bl.manager.settings.Charsets.executers;

import java.util.List;

import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.manager.settings.Charsets.CharsetsHelper;

public class CharsetsBEExecuter extends ListViewBEExecuter{

	@Override
	protected List<Object> getListModel() throws Exception {
		CharsetsHelper helper = new CharsetsHelper();
		return convert(helper.getCharsets(), new Object());
	}
	@Override
	public AuditMessage getAuditMessage() {
		return NO_AUDIT;
	}

}
