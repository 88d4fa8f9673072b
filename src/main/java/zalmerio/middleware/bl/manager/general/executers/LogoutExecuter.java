/*
 * Logs the current user out by writing a basic-level audit entry and then asking the
 * WebSecurityManager singleton to end the session given through setSession. An exception in either
 * step, or a false result from logout, leaves the error "Fail to logout" set on the executer. The
 * method returns null either way.
 */
package zalmerio.middleware.bl.manager.general.executers;

import jakarta.servlet.http.HttpSession;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class LogoutExecuter extends BEExecuter {
    static final String BASE_DIRECTORY = "../../";

    protected HttpSession session;

    public HttpSession getSession() {
        return session;
    }

    public void setSession(HttpSession session) {
        this.session = session;
    }

    public AuditMessage getAuditMessage() {
        UserContext userContext = getUserContext();
        // Built from getUserContext(), so a user context has to be available whenever the audit
        // message is requested.
        return new AuditMessage("User " + userContext.getUserName() + " logout", AuditActionType.CHANGE, AuditActionContext.CONFIGURATION);
    }

    @Override
    protected Object executeProcess() throws Exception {
        WebSecurityManager manager = WebSecurityManager.getInstance();
        boolean suc = false;
        String errorMsg = null;
        try {
            UserContext userContext = getUserContext();

            // The audit write comes before the logout call, so the entry is recorded even when
            // logout then fails. If the write itself throws, logout is not attempted.
            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "LOGIN", "login/logout", "SECURITY", "logout");

            suc = manager.logout(getSession());
        } catch (Exception e) {
            errorMsg = e.getMessage();
        }

        if (!suc) {
            setError("Fail to logout");
        }

        return null;
    }
}
