/*
 * Builds the system settings view: a table of available security types together with basic and
 * notification settings. settingsSecurity is set by getListModel or by the setter, and it must be
 * set before executeProcess reads it. Rows whose ids appear among the first item action's node
 * types get that action as their only supported action; validator-capable plugin types are added
 * to those node types first. The finished table is attached to the security settings, and all
 * three parts are returned as one SettingsGeneral.
 */
package zalmerio.middleware.bl.manager.administration.settings.executors;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.configuration.Action;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.commons.view.multipletable.MultipleTableView;
import zalmerio.middleware.bl.commons.view.table.TableRow;
import zalmerio.middleware.bl.manager.administration.settings.SettingsHandler;
import zalmerio.middleware.bl.manager.administration.settings.pojo.SettingsBasic;
import zalmerio.middleware.bl.manager.administration.settings.pojo.SettingsGeneral;
import zalmerio.middleware.bl.manager.administration.settings.pojo.SettingsNotifications;
import zalmerio.middleware.bl.manager.administration.settings.pojo.SettingsSecurity;
import zalmerio.middleware.bl.manager.administration.settings.pojo.SettingsSecurityType;

public class SettingsGeneralGetBEExecuter extends ListViewBEExecuter {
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
        MultipleTableView tableView = (MultipleTableView) multitable;

        List<Action> itemActionResponses = tableView.getItemActionResponses();
        if (CollectionUtils.isNotEmpty(itemActionResponses)) {
            // Only the first item action is considered, and its node types list is extended in
            // place below.
            Action action = itemActionResponses.get(0);
            List<String> nodeTypesInAction = action.getNodeTypesInAction();
            List<SettingsSecurityType> availableTypes = settingsSecurity.getAvailableTypes();
            PluginManager instance = PluginManager.getInstance();
            for (SettingsSecurityType type : availableTypes) {
                String id = type.getId();
                // Ids starting with a brace are JSON plugin keys; such a key is added when its
                // plugin declares a validator form, that is, when its forms map has a VALIDATOR
                // entry.
                if (id.startsWith("{") && !nodeTypesInAction.contains(id)) {
                    PluginKey key = PluginKey.createKeyFromJsonString(id);
                    PluginSubpartMetadata subpartMetadataByKey = instance.getSubpartMetadataByKey(key);
                    // Keys with no known metadata give a null forms map and so are skipped.
                    Map<ZalmeRioModuleType, String> formsMap = subpartMetadataByKey == null ? null : subpartMetadataByKey.getFormsMap();
                    if (formsMap != null && formsMap.containsKey(ZalmeRioModuleType.VALIDATOR)) {
                        nodeTypesInAction.add(id);
                    }
                }
            }

            if (tableView.getData() != null) {
                for (ZalmerioView viewTable : tableView.getData()) {
                    TableRow row = (TableRow) viewTable;
                    if (nodeTypesInAction.contains(row.getId())) {
                        // A matching row supports just this one action type, which replaces any
                        // list it had before.
                        row.setSupportedActionTypes(Collections.singletonList(action.getActionType()));
                    }
                }
            }
        }
        SettingsBasic basicSettings = new SettingsBasic();
        // The security settings carry the selection table built above.
        settingsSecurity.setAuthTypesSelectionTable(tableView);

        SettingsNotifications notificationSettings = new SettingsNotifications();
        SettingsHandler handler = new SettingsHandler();
        handler.setBasicSettings(basicSettings);
        handler.loadNotifications(notificationSettings);

        return new SettingsGeneral(basicSettings, this.settingsSecurity, notificationSettings);
    }

    @Override
    protected List<Object> getListModel() throws Exception {
        // A new SettingsSecurity is created on each call; the handler both wraps it and fills its
        // types, and the field then points at it for executeProcess.
        SettingsSecurity settingsSecurity = new SettingsSecurity();
        SettingsHandler handler = new SettingsHandler(settingsSecurity);
        handler.setSecurityTypes(settingsSecurity);
        this.settingsSecurity = settingsSecurity;

        return convert(settingsSecurity.getAvailableTypes(), new Object());
    }
}
