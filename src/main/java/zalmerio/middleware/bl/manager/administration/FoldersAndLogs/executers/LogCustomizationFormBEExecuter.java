/*
 * Sets the inherited form path to the log customization form definition,
 * administration/foldersandlogs/forms/logCustomization.json, which the save executer also uses.
 */
package zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers;

import zalmerio.middleware.bl.commons.forms.executers.FormBEExecuter;

public class LogCustomizationFormBEExecuter extends FormBEExecuter {
	public static final String RELATIVE_FORM_PATH = "administration/foldersandlogs/forms/";
	public static final String FOLDER_FORM_NAME = "logCustomization.json";

	public LogCustomizationFormBEExecuter() {
		super();
		path = RELATIVE_FORM_PATH + FOLDER_FORM_NAME;
	}
}
