/*
 * Translates a log pattern within the add-log flow by delegating to
 * PatternWizardTranslatorBEExecuter with the log type uid, pattern and wizard uid, plus the
 * forceUpdate flag. The model's pattern data is attached through PatternWizardHelper before the
 * delegate runs, and its result is returned. The audit records the pattern, log type uid and
 * forceUpdate as an EXECUTE action in the ADD_DATA context.
 */
package zalmerio.middleware.bl.manager.addata.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.executers.PatternWizardTranslatorBEExecuter;

public class AddLogTranslatorBEExecuter extends AddLogDataBEExecuter {

    String logTypeUid;

    String pattern;

    /**
     * Defaults to false; the constructor does not take it, so setForceUpdate has to be called
     * before executeProcess for the delegate to see true.
     */
    boolean forceUpdate;

    String wizardUid;

    HttpServletRequest request;

    @Override
    public AuditMessage getAuditMessage() {
        // String.format prints nulls as "null" and the boolean as true or false, e.g. pattern "ab"
        // with no uid gives "Translate pattern = ab, logTypeUid = null, forceUpdate = false".
        String msg = String.format("Translate pattern = %s, logTypeUid = %s, forceUpdate = %s",
                                   pattern, logTypeUid, forceUpdate);
        return new AuditMessage(msg, AuditActionType.EXECUTE, AuditActionContext.ADD_DATA);
    }

    public AddLogTranslatorBEExecuter(String logTypeUid, String pattern, String wizardUid, HttpServletRequest request) {
        this.logTypeUid = logTypeUid;
        this.pattern = pattern;
        this.wizardUid = wizardUid;
    }

    @Override
    protected Object executeProcess(AddLogModel logModel) throws Exception {

        // A new delegate is made on each call, and forceUpdate is copied at call time, so a later
        // setter call only affects later runs.
        PatternWizardTranslatorBEExecuter executer = new PatternWizardTranslatorBEExecuter(logTypeUid, pattern, wizardUid);
        executer.setForceUpdate(this.forceUpdate);

        // Attached after the force flag and before execute, so the delegate runs with this model's
        // data.
        PatternWizardHelper.setPatternWrapper(executer, logModel);

        List<String> permissions = new ArrayList<>();
        permissions.add("addLog");

        return executer.execute();
    }

    public String getLogTypeUid() {
        return logTypeUid;
    }

    public void setLogTypeUid(String logTypeUid) {
        this.logTypeUid = logTypeUid;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public String getWizardUid() {
        return wizardUid;
    }

    public void setWizardUid(String wizardUid) {
        this.wizardUid = wizardUid;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }
}
