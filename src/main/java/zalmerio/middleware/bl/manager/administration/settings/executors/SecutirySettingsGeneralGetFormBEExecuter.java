/*
 * Serves a settings form for the given type, taken from the account module's settings forms
 * folder, with a SettingsGeneralGetDataFormBEExecuter for the same type supplying its data. The
 * type must be set through the constructor or the setter before init, which rejects an empty type.
 */
package zalmerio.middleware.bl.manager.administration.settings.executors;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.executers.FormBEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;

public class SecutirySettingsGeneralGetFormBEExecuter extends FormBEExecuter {
    public static final String FORM_RELATIVE_PATH = "administration/settings/forms/";
    private String type;

    public SecutirySettingsGeneralGetFormBEExecuter() {
    }

    public SecutirySettingsGeneralGetFormBEExecuter(String type) {
        this.type = type;
    }

    @Override
    public void init(BERequest request) throws Exception {
        super.init(request);
        if (StringUtil.isEmpty(type)) {
            throw new MiddlewareMissingArgumentException("No type was supplied.");
        }

        // The type string serves as the form name under FORM_RELATIVE_PATH and is also passed
        // unchanged to the data executor.
        this.path = getFormPath(ZalmeRioModuleType.ACCOUNT, FORM_RELATIVE_PATH, type);
        this.dataExecuter = new SettingsGeneralGetDataFormBEExecuter(type);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }


}
