/*
 * Base for the member-level config entries (collection, gadget and log) that adds only
 * constructors and an empty table header hook, which each subclass overrides with its own columns.
 */
package zalmerio.eye.system.health.repository.config;

import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;
import zalmerio.eye.system.health.SystemHealthRepositoryData;

public class SystemHealthRepositoryConfigMemberData extends SystemHealthRepositoryData {
	private static final long serialVersionUID = -146183304866986886L;
	public SystemHealthRepositoryConfigMemberData(){
	}
	public SystemHealthRepositoryConfigMemberData(String key) {
		super(key);
	}
	/**
	 * This no-op default leaves the model's columns unchanged for subclasses that do not override
	 * it.
	 */
	public void updateHtmlTableHeaderDescriptionData(SystemHealthDataDescriptionRequest request, GridTableModel gridTableModel) {
	}
}
