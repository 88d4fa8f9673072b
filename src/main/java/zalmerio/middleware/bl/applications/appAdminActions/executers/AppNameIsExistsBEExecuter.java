/*
 * Answers whether an app deployment already exists under the requested name, wrapping the boolean
 * from AppsAdminHelper.isAppDeployExists in an IsAppNameExistOutput.
 */
package zalmerio.middleware.bl.applications.appAdminActions.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.Collections;

import zalmerio.eye.apps.util.AppsAdminHelper;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.pojo.input.AppAdminActionsGenericInput;
import zalmerio.middleware.bl.applications.appAdminActions.pojo.output.IsAppNameExistOutput;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

public class AppNameIsExistsBEExecuter extends AppFatherBEExecuter<AppAdminActionsGenericInput>{

    public AppNameIsExistsBEExecuter(HttpServletRequest request) 
    {
        super(request);
    }

    @Override
    protected Object innerExecute() 
    {
       return  new IsAppNameExistOutput(AppsAdminHelper.isAppDeployExists(input.getName()));
    }

    @Override
    protected Collection<Object> getMandatoryFields() {
        // The name is the only mandatory field, since it is the single value the lookup uses.
        return Collections.singletonList(input.getName());
    }

    @Override
    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }

    
}
