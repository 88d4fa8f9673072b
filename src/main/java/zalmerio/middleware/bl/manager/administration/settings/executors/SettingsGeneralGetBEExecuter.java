/*
 * Gathers the general settings page: basic settings, security settings with a table of available
 * authentication types, and notification settings. getListModel fills a new SettingsSecurity with
 * the security types, keeps it in a field and returns its available types converted for the list
 * view. executeProcess then attaches the table built by the superclass to that same object.
 */
package zalmerio.middleware.bl.manager.administration.settings.executors;

import java.util.List;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.commons.view.multipletable.MultipleTableView;
import zalmerio.middleware.bl.manager.administration.settings.SettingsHandler;
import zalmerio.middleware.bl.manager.administration.settings.pojo.SettingsBasic;
import zalmerio.middleware.bl.manager.administration.settings.pojo.SettingsGeneral;
import zalmerio.middleware.bl.manager.administration.settings.pojo.SettingsNotifications;
import zalmerio.middleware.bl.manager.administration.settings.pojo.SettingsSecurity;

public class SettingsGeneralGetBEExecuter extends ListViewBEExecuter {

    /**
     * Shared between getListModel, which assigns it, and executeProcess, which reads it after the
     * superclass call; it stays null unless one of those or the setter has set it.
     */
    private SettingsSecurity settingsSecurity;

    public SettingsSecurity getSettingsSecurity() {
        return settingsSecurity;
    }

    public void setSettingsSecurity(SettingsSecurity settingsSecurity) {
        this.settingsSecurity = settingsSecurity;
    }

    @Override
    public AuditMessage getAuditMessage() {
        getUserContext();
        return new AuditMessage("View system settings", AuditActionType.VIEW, AuditActionContext.CONFIGURATION);
    }

    @Override
    protected Object executeProcess() throws Exception {

        Object multitable = super.executeProcess();
        SettingsBasic basicSettings = new SettingsBasic();
        // The superclass result is cast to MultipleTableView, so the list view must produce one.
        this.settingsSecurity.setAuthTypesSelectionTable((MultipleTableView)multitable);
        SettingsNotifications notificationSettings = new SettingsNotifications();

        // A fresh handler fills the basic and notification objects in place before the three parts
        // are combined into the response.
        SettingsHandler handler = new SettingsHandler();
        handler.setBasicSettings(basicSettings);
        handler.loadNotifications(notificationSettings);

        return new SettingsGeneral(basicSettings, this.settingsSecurity, notificationSettings);
    }

    @Override
    protected List<Object> getListModel() throws Exception {
        SettingsSecurity settingsSecurity = new SettingsSecurity();
        SettingsHandler handler = new SettingsHandler(settingsSecurity);
        handler.setSecurityTypes(settingsSecurity);
        this.settingsSecurity = settingsSecurity;
        return convert(settingsSecurity.getAvailableTypes(),new Object());
    }
}
