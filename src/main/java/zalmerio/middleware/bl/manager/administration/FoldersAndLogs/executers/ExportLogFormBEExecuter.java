/*
 * Constructor points the inherited form path at administration/foldersandlogs/forms/export.json.
 */
package zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers;

import zalmerio.middleware.bl.commons.forms.executers.FormBEExecuter;

public class ExportLogFormBEExecuter extends FormBEExecuter{
	public static final String RELATIVE_FORM_PATH = "administration/foldersandlogs/forms/";
	public static final String FOLDER_FORM_NAME =  "export.json";
	
	
	public ExportLogFormBEExecuter()
	{
		path=RELATIVE_FORM_PATH+FOLDER_FORM_NAME;
	}
}
