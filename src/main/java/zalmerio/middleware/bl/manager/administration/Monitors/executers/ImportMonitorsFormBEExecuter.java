/*
 * Serves the monitor-import form by pointing the FormBEExecuter base at the importMonitors.json
 * form definition.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.executers;

import zalmerio.middleware.bl.commons.forms.executers.FormBEExecuter;

public class ImportMonitorsFormBEExecuter extends FormBEExecuter{
	public static final String RELATIVE_FORM_PATH = "administration/monitors/forms/"; 
	public static final String IMPORT_FORM_NAME = "importMonitors.json";
	
	public ImportMonitorsFormBEExecuter() 
	{
		// Path relative to wherever the base class resolves form definitions.
		this.path = RELATIVE_FORM_PATH + IMPORT_FORM_NAME;
	}
}
