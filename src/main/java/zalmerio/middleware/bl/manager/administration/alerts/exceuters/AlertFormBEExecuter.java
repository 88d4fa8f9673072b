/*
 * Picks which form definition to serve for an alert type, then lets FormBEExecuter do the rest. An
 * "email" type while system mail is not configured gets the mail settings form. Every other case
 * gets the monitor-alert form for that type under the tasks path.
 */
package zalmerio.middleware.bl.manager.administration.alerts.exceuters;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.executers.FormBEExecuter;
import zalmerio.middleware.bl.manager.settings.mail.MailSettingsHandler;

public class AlertFormBEExecuter extends FormBEExecuter{
	
    private static final String RELATIVE_PATH = "administration/tasks/";
    private static final String RELATIVE_PATH_CONF = RELATIVE_PATH + "conf/";
    private static final String SETTINGS_RELATIVE_PATH_CONF = "administration/settings/forms/";
	
    private String type;

    @Override
    public Object executeProcess() throws Exception
    {
        // type must be set before this runs, because equals is called on it and a null type throws
        // NullPointerException before any path is chosen.
        if(type.equals("email") && !MailSettingsHandler.isSystemMailConfigured())
        {
            this.path = getFormPath(SETTINGS_RELATIVE_PATH_CONF,"email");
        }
        else
        {
            this.path = getFormPath(ZalmeRioModuleType.MONITOR_ALERT,RELATIVE_PATH, type);
        }

        return super.executeProcess();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
    
    @Override
    public void init(BERequest request) throws Exception {
    	super.init(request);
    	// The data executer, when there is one, gets the same request after the parent init, so
    	// both are initialised from it.
    	if(dataExecuter != null)
    	{
    		dataExecuter.init(request);
    	}
    }
}
