/*
 * Feeds the list view with the locale entries from LocalesHelper and reports that producing the
 * list is not audited. The addDefault flag decides whether the "default" entry leads the list.
 */
package zalmerio.middleware.bl.manager.settings.locales.executers;

import java.util.List;

import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.manager.settings.locales.LocalesHelper;

public class LocaleBEExecuter extends ListViewBEExecuter{

	/**
	 * Starts as true; it must be changed through setAddDefault before the list is built for the
	 * change to take effect.
	 */
	protected boolean addDefault = true;
	@Override
	protected List<Object> getListModel() throws Exception {
		LocalesHelper helper = new LocalesHelper();
		return convert(helper.getLocales(isAddDefault()), new Object());
	}
	public boolean isAddDefault() {
		return addDefault;
	}
	public void setAddDefault(boolean addDefault) {
		this.addDefault = addDefault;
	}
	@Override
	public AuditMessage getAuditMessage() {
		return NO_AUDIT;
	}
}
