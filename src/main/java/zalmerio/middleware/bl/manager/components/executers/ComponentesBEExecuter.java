/*
 * Backend executer that returns the application components visible to the calling user, as an
 * array of navigation entries built by ComponentsHandler. The user is taken from the user context
 * when one exists; otherwise null is passed to the visibility lookup.
 */
package zalmerio.middleware.bl.manager.components.executers;

import java.util.List;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.managment.ApplicationComponent;
import zalmerio.eye.security.UserSecurity;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.components.ComponentsHandler;
import zalmerio.middleware.bl.manager.components.pojo.ComponentsResponse;

public class ComponentesBEExecuter extends BEExecuter {


    public ComponentesBEExecuter() {
    }

    @Override
    public AuditMessage getAuditMessage() {
        // Returns the inherited NO_AUDIT value instead of building an audit message.
        return NO_AUDIT;
    }

    @Override
    protected Object executeProcess() throws Exception {
        UserSecurity userSecurity = userData.getUserContext() != null ? userData.getUserContext().getUser() : null;
        List<ApplicationComponent> comps = SiteManagment.getInstance().getApplicationComponentsManager().getVisibleApplicationComponents(userSecurity);
        ComponentsHandler handler = new ComponentsHandler();
        ComponentsResponse[] arr = handler.buildResult(comps);
        return arr;
    }
}
