/*
 * Deprecated executer that saves a dashboard gadget as a predefined portal gadget by handing the
 * whole input and the user apps manager to UserAppsManagerHelper.savePredifinedPortalGadget, whose
 * return value becomes the response as is.
 */
package zalmerio.middleware.bl.applications.gadgetAdminActions.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.gadgetAdminActions.pojo.input.GadgetAdminActionsInput;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

@Deprecated
public class SaveGadgetAsPredefinedBEExecuter extends AppFatherBEExecuter<GadgetAdminActionsInput> {

	public SaveGadgetAsPredefinedBEExecuter(HttpServletRequest request) {
		super(request);
	}

	@Override
	protected Object innerExecute() throws Exception {
		
		UserAppsManager  userAppsManager = env.getUserAppsManager();
		return UserAppsManagerHelper.savePredifinedPortalGadget(input, userAppsManager);
	}

	@Override
	protected Collection<Object> getMandatoryFields() {
		// Unlike the reorder executer, the mandatory list names appDeployId rather than appId.
		return Arrays.asList(input.getAppDeployId(), input.getDashboardId(), input.getGadgetId());
	}

    @Override
    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }

}
