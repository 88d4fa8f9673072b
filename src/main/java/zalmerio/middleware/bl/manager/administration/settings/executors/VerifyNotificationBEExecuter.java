package zalmerio.middleware.bl.manager.administration.settings.executors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.executers.FormUtil;
import zalmerio.middleware.bl.commons.forms.executers.SaveFormBEExecuter;
import zalmerio.middleware.bl.commons.forms.pojo.Form;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;
import zalmerio.middleware.bl.manager.administration.settings.SettingsHandler;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

/**
 * Checks the general settings form of one notification type without saving it: the form values
 * are read into the settings object of that type, which is then verified (only email can be).
 */
public class VerifyNotificationBEExecuter extends SaveFormBEExecuter {
    private String type;

    public VerifyNotificationBEExecuter(String type) {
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
    }

    @Override
    protected Object saveData(Form form, Map<String, Object> values) throws Exception {
        Object result = getResultObject();
        if (result != null) {
            FormUtil.updateFormValues(form, values, result);
            result = saveResult(result);
        }
        return result;
    }

    @Override
    protected Object saveResult(Object obj) throws Exception {
        List<String> errors = new ArrayList<String>();
        boolean verified = SettingsHandler.verifyNotification(type, obj, errors);
        if (!verified) {
            if (errors.isEmpty()) {
                errors.add(String.format("Could not verify %s settings", type));
            }
            throw new MiddlewareException(String.join(", ", errors));
        }
        return true;
    }

    @Override
    protected Object getResultObject() {
        return SettingsGeneralUpdateFormBEExecuter.createSettingsObject(type);
    }
}
