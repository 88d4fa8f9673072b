/*
 * Prepares a general settings form by type. init validates the type, points the form path at the
 * type's file under the account module's settings forms folder, and sets a data executer that
 * loads that form's values.
 */
package zalmerio.middleware.bl.manager.administration.settings.executors;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.executers.FormBEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;

public class SettingsGeneralGetFormBEExecuter extends FormBEExecuter {

    public static final String FORM_RELATIVE_PATH = "administration/settings/forms/";

    private String type;

    public SettingsGeneralGetFormBEExecuter(){
    }

    public SettingsGeneralGetFormBEExecuter(String type){
        this.type=type;
    }

    @Override
    public void init(BERequest request) throws Exception {
        super.init(request);
        // The type must be set through the constructor or setType before init, otherwise init
        // fails with a missing-argument error.
        if (StringUtil.isEmpty(type)) {
            throw new MiddlewareMissingArgumentException("No type was supplied.");
        }
        path = getFormPath(ZalmeRioModuleType.ACCOUNT,FORM_RELATIVE_PATH, type);
        dataExecuter = new SettingsGeneralGetDataFormBEExecuter(type);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
