package zalmerio.middleware.bl.manager.administration.settings.executors;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.executers.SaveFormBEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.SNMPAccount;
import zalmerio.middleware.bl.manager.administration.alerts.pojo.PluginAlert;
import zalmerio.middleware.bl.manager.administration.settings.SettingsHandler;
import zalmerio.middleware.bl.manager.administration.settings.pojo.Ldap;
import zalmerio.middleware.bl.manager.administration.settings.pojo.NotificationType;
import zalmerio.middleware.bl.manager.administration.settings.pojo.SSOType;
import zalmerio.middleware.bl.manager.administration.settings.pojo.Siteminder;
import zalmerio.middleware.bl.manager.administration.settings.pojo.WebSeal;
import zalmerio.middleware.bl.manager.settings.mail.pojo.MailSettings;
import zalmerio.eye.util.StringUtil;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

/**
 * Saves the general settings form of one type (email, SNMP, an SSO type, or a plugin alert given
 * by its JSON plugin key), writes an audit entry, then returns the refreshed form.
 */
public class SettingsGeneralUpdateFormBEExecuter extends SaveFormBEExecuter {
    private String type;
    private SettingsGeneralGetFormBEExecuter formExecuter;

    public SettingsGeneralUpdateFormBEExecuter(String type) {
        setType(type);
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
        if (StringUtil.isEmpty(type)) {
            throw new MiddlewareMissingArgumentException("No type was supplied.");
        }
        this.path = getFormPath(ZalmeRioModuleType.ACCOUNT, SettingsGeneralGetFormBEExecuter.FORM_RELATIVE_PATH, type);
        formExecuter = new SettingsGeneralGetFormBEExecuter(type);
        formExecuter.init(request);
    }

    @Override
    protected Object saveResult(Object obj) throws Exception {
        SettingsHandler handler = new SettingsHandler();
        boolean success = handler.saveNotification(type, obj);
        if (success) {
            String msg = String.format("edit general settings for %s", type);
            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, getUserContext(),
                    "CHANGE", msg, "CONFIGURATION", msg);

            return formExecuter.execute();
        } else {
            throw new MiddlewareException(handler.getErrorResults());
        }
    }

    @Override
    protected Object getResultObject() {
        return createSettingsObject(type);
    }

    /**
     * The object the form of the given type fills: the settings of a built-in type, or a plugin
     * alert for a plugin key; null for a type that is neither.
     */
    static Object createSettingsObject(String type) {
        if (NotificationType.EMAIL.getType().equals(type)) {
            return new MailSettings();
        } else if (NotificationType.SNMP.getType().equals(type)) {
            return new SNMPAccount();
        } else if (SSOType.SITEMINDER.getType().equals(type)) {
            return new Siteminder();
        } else if (SSOType.WEBSEAL.getType().equals(type)) {
            return new WebSeal();
        } else if (SSOType.LDAP.getType().equals(type)) {
            return new Ldap();
        } else if (PluginKey.isStringPluginKey(type)) {
            return new PluginAlert();
        }
        return null;
    }
}
