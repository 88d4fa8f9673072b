/*
 * Writes one user property and saves it as a BEExecuter step. The key and value come from setters
 * that must run before execution. executeProcess then sets the value on the held UserProperties
 * and saves them. The audit message records both key and value as a change in the general context.
 */
package zalmerio.middleware.bl.general;

import zalmerio.eye.site.UserProperties;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingArgumentException;

public class SetUserPropBEExectuer extends BEExecuter {

    private UserProperties userProp;

    private String key;
    private String value;

    public SetUserPropBEExectuer(UserProperties userProp) {
        this.userProp = userProp;
    }

    @Override
    protected Object executeProcess() throws Exception {
        // A null properties object fails fast with a missing-argument error, so nothing is set or
        // saved.
        if (userProp == null) {
            log.error("Missing user properties");
            throw new MiddlewareMissingArgumentException("Missing user properties");
        }
        userProp.setProperty(key, value);
        // Saving happens on every execution; a failure in setting or saving propagates as an
        // exception instead of the true result.
        userProp.saveProperties();
        return true;
    }

    public void setUserProp(UserProperties userProp) {
        this.userProp = userProp;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public AuditMessage getAuditMessage() {
        // The new value is written into the audit text as it is.
        return new AuditMessage("Change user prop with key = " + key + " to value = " + value, AuditActionType.CHANGE, AuditActionContext.GENERAL);
    }

}
