/*
 * Saves a submitted mail settings form. When the save succeeds, it runs an email alert form
 * executer and returns that executer's result. getResultObject supplies an empty MailSettings, and
 * saveResult casts its argument to that type before passing it to the handler. If
 * configureMailSettings returns false, a MiddlewareException is thrown carrying the handler's
 * errors. Each save is audited as a configuration change.
 */
package zalmerio.middleware.bl.manager.settings.mail.executers;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.forms.executers.SaveFormBEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.alerts.exceuters.AlertFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.settings.pojo.NotificationType;
import zalmerio.middleware.bl.manager.settings.mail.MailSettingsHandler;
import zalmerio.middleware.bl.manager.settings.mail.pojo.MailSettings;

public class ActivateMailBEExecuter extends SaveFormBEExecuter
{
    public static final String FORM_RELATIVE_PATH = "administration/settings/forms/";
    private MailSettingsHandler handler = new MailSettingsHandler();
    private AlertFormBEExecuter formExecuter;

    @Override
    public AuditMessage getAuditMessage() {
        return new AuditMessage("Save mail settings",  AuditActionType.CHANGE , AuditActionContext.CONFIGURATION);
    }

    public ActivateMailBEExecuter()

    {
        // The form path is built from the monitor-alert module type, the relative folder and the
        // email notification type.
        path =  getFormPath(ZalmeRioModuleType.MONITOR_ALERT, FORM_RELATIVE_PATH, NotificationType.EMAIL.getType());
        formExecuter = new AlertFormBEExecuter();
        // The alert form executer is set up once here with type "email" and reused on every
        // successful save.
        formExecuter.setType("email");
    }

    @Override
    protected Object saveResult(Object obj) throws Exception {
        boolean success = handler.configureMailSettings((MailSettings)obj);
        if (success){
            return formExecuter.execute();
        }
        // Reached both when validation fails and when the save returns false; the exception
        // carries whatever errors the handler recorded.
        throw new MiddlewareException(handler.getErrorResults());
    }

    @Override
    protected Object getResultObject() {
        return  new MailSettings();
    }
}
