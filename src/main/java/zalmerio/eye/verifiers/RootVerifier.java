/*
 * Group verifier whose children are whatever the manager lists under its id, not its own id array,
 * filtered with isVisible for the given user context.
 */
package zalmerio.eye.verifiers;

import java.util.List;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.site.UserContext;

public class RootVerifier extends MultiVerifier {
    private static final long serialVersionUID = 7004392901328245222L;


    @Override
    protected List getChildsVerifiers(UserContext userContext) {
        VerifierManager manager = SiteManagment.getInstance().getVerifierManager();
        List list = manager.getChildsForVerifier(userContext, this.getId(), false);
        int i = list.size();
        // Walks backward so that removing an entry does not shift the entries still to be checked.
        while (--i >= 0) {
            Verifier ver = (Verifier) list.get(i);
            if (userContext != null && !userContext.isVisible(ver))
                list.remove(i);
        }
        return list;
    }

}
