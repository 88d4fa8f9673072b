package zalmerio.middleware.bl.manager.administration.settings.executors;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.settings.SettingsHandler;
import zalmerio.middleware.bl.manager.administration.settings.pojo.SettingsGeneral;
import zalmerio.middleware.bl.manager.administration.settings.pojo.UpdateSettingsResp;

/**
 * Saves the general and security settings. The handler is kept in the user's cache under the file
 * copy status key while it runs, so FileCopyStatusBEExecuter can report the progress of a copy to
 * an external configuration directory.
 */
public class SettingsGeneralUpdateBEExecuter extends BEExecuter {

    private SettingsGeneral settings;
    private HttpServletRequest request;

    public SettingsGeneral getSettings() {
        return settings;
    }

    public void setSettings(SettingsGeneral settings) {
        this.settings = settings;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public AuditMessage getAuditMessage() {
        return new AuditMessage("Update system settings", AuditActionType.CHANGE, AuditActionContext.CONFIGURATION);
    }

    @Override
    protected Object executeProcess() throws Exception {
        List<String> err = new ArrayList<String>();
        SettingsHandler handler = new SettingsHandler(settings.getSettingsGeneral(), settings.getSettingsSecurity());
        String userMessage = SettingsHandler.USER_SETTINGS_SAVED;

        storeCachedData(FileCopyStatusBEExecuter.FILE_COPY_STATUS, handler);
        try {
            if (settings.getSettingsGeneral() != null) {
                userMessage = handler.updateGeneralSettings(err, userMessage, getUserContext());
            }
            if (settings.getSettingsSecurity() != null) {
                userMessage = handler.updateSecuritySettings(err, userMessage, request);
            }
        } finally {
            // the copy is over; a status poll now reports it finished
            handler.setJobStatus(null);
        }

        UpdateSettingsResp resp = new UpdateSettingsResp();
        resp.setMessage(userMessage);
        resp.setErrors(err);
        return resp;
    }
}
