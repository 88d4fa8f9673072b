/*
 * Sets the inherited form path to the log permissions form definition,
 * administration/foldersandlogs/forms/logPermissions.json.
 */
package zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers;

import zalmerio.middleware.bl.commons.forms.executers.FormBEExecuter;

public class LogPermissionsFormBEExecuter extends FormBEExecuter {
    public static final String RELATIVE_FORM_PATH = "administration/foldersandlogs/forms/";
	public static final String LOG_PERMISSIONS_FORM_NAME = "logPermissions.json";

	public LogPermissionsFormBEExecuter() {
		super();
		this.path = RELATIVE_FORM_PATH + LOG_PERMISSIONS_FORM_NAME;
	}
}
