/*
 * The two constants also build FolderSaveFormBEExecuter's path, so loading and saving use the same
 * folder.json definition.
 */
package zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers;

import zalmerio.middleware.bl.commons.forms.executers.FormBEExecuter;

public class FolderFormBEExecuter extends FormBEExecuter {
	public static final String RELATIVE_FORM_PATH = "administration/foldersandlogs/forms/";
	public static final String FOLDER_FORM_NAME = "folder.json";

	public FolderFormBEExecuter() {
		path = RELATIVE_FORM_PATH + FOLDER_FORM_NAME;
	}

}
