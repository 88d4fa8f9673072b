/*
 * Lists templates according to filterType. "systemTemplate" gives system templates only,
 * "userTemplate" gives user templates only, and any other value, including null, gives both, user
 * templates first. The static names also label each model's kind in TemplatesHelper.
 */
package zalmerio.middleware.bl.manager.administration.Templates.Executers;

import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.Templates.TemplatesHelper;

public class TemplatesViewBEExecuter extends ListViewBEExecuter{

    private String filterType;
    private final Logger log = Logger.getLogger(TemplatesViewBEExecuter.class);
    /**
     * These are public, static and not final. TemplatesHelper reads them to tag models, while its
     * getAllTemplates uses literal strings with the same text.
     */
    public static String systemTemplate = "systemTemplate";
    public static String userTemplate = "userTemplate";

    @Override
    public AuditMessage getAuditMessage() {
        getUserContext();
        // The message names the two filter constants, not the filterType that was chosen.
        return new AuditMessage("View templates, user: " + userTemplate + " system:" + systemTemplate, AuditActionType.VIEW, AuditActionContext.TEMPLATES);
    }

    @Override
    protected List<Object> getListModel() throws Exception {
        TemplatesHelper helper = new TemplatesHelper();
        List result;
        // The null check comes first so that equals is never called on a null filterType.
        if(filterType != null && filterType.equals(systemTemplate)) {
            result = helper.getSystemTemplates(userData);
        }else if(filterType != null && filterType.equals(userTemplate)){
            result = helper.getUserTemplates(userData);
        }else{
            result = helper.getAllTemplates(userData);
        }
        return result;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }
}
