/*
 * Reads one user property as a BEExecuter step. The caller sets the key and default value before
 * execution. executeProcess then asks the UserProperties held by this executor for that key and
 * returns the value or the default. The audit message records the key as a view in the general
 * context.
 */
package zalmerio.middleware.bl.general;

import zalmerio.eye.site.UserProperties;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;

public class GetUserPropBEExectuer extends BEExecuter {

    private UserProperties userProp;

    /**
     * Both stay null until their setters run; if key is never set, the audit text reads "key =
     * null".
     */
    private String key;
    private String defaultValue;

    public GetUserPropBEExectuer(UserProperties userProp) {
        this.userProp = userProp;
    }

    @Override
    protected Object executeProcess() throws Exception {
        // A null properties object is logged and raised as a missing-argument error before any
        // lookup is tried.
        if (userProp == null) {
            log.error("Missing user properties");
            throw new MiddlewareMissingArgumentException("Missing user properties");
        }
        return userProp.getProperty(key, defaultValue);
    }

    public void setUserProp(UserProperties userProp) {
        this.userProp = userProp;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public AuditMessage getAuditMessage() {
        return new AuditMessage("Get user prop with key = " + key, AuditActionType.VIEW, AuditActionContext.GENERAL);
    }

}
