/*
 * Carries the inputs for running an application wizard without user interaction. On top of the
 * fields inherited from WizardExecutionQuery, it holds an application id, an application root path
 * and a version. getType reports a fixed type key, and ApplicationWizardRunner casts its query to
 * this class.
 */
package zalmerio.eye.admin.wizards.common.app;

import zalmerio.eye.admin.wizards.common.exec.WizardExecutionQuery;

/**
 * @exclude
 *
 */
public class ApplicationWizardExecutionQuery extends WizardExecutionQuery {
    /**
     * Fixed type key returned by getType for every instance of this query class.
     */
    public static final String APP_WIZARD_EXECUTION_QUERY = "appWizardExecutionQuery";
    protected String applicationId;
    protected String appRoot;
    protected String version;

    public String getType() {
        return APP_WIZARD_EXECUTION_QUERY;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getAppRoot() {
        return appRoot;
    }

    public void setAppRoot(String appRoot) {
        this.appRoot = appRoot;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Prints one labelled line per field, inherited fields first; the runner puts this text into
     * its audit entry.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("wizardsBaseDirectory = " + wizardsBaseDirectory + "\n");
        sb.append("wizard id = " + wizardId + "\n");
        sb.append("host = " + host + "\n");
        sb.append("account = " + account + "\n");
        sb.append("parent folder = " + parentModuleId + "\n");
        sb.append("application id = " + applicationId + "\n");
        sb.append("application root path = " + appRoot + "\n");
        sb.append("application version = " + version + "\n");
        return sb.toString();
    }

}
