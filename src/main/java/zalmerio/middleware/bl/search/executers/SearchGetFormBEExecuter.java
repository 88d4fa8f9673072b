/*
 * Returns the search form for the type given at construction by asking a new SearchHandler for it,
 * and records no audit message.
 */
package zalmerio.middleware.bl.search.executers;

import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.search.SearchHandler;

public class SearchGetFormBEExecuter extends BEExecuter {
    private String type;

    public SearchGetFormBEExecuter(String type) {
        this.type = type;
    }

    @Override
    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }

    @Override
    protected Object executeProcess() throws Exception {
        return new SearchHandler().getForm(type);
    }
}
