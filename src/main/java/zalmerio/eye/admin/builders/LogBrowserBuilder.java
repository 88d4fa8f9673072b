/*
 * Base for the admin builders, holding a replaceable log browsing manager, a UI controller and a
 * logger, with updateBuilder left to subclasses.
 */
package zalmerio.eye.admin.builders;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;

public abstract class LogBrowserBuilder {

    /**
     * getClass names the logger after the concrete subclass.
     */
    protected Logger log = Logger.getLogger(getClass());
    /**
     * Starts as a fresh manager until setLogBrowserManager replaces it.
     */
    protected LogBrowsingManager logBrowser = new LogBrowsingManager();

    protected AdminUIController uiController;

    public void setLogBrowserManager(LogBrowsingManager _logBrowser) {
        this.logBrowser = _logBrowser;
    }

    public LogBrowsingManager getLogBrowserManager() {
        return this.logBrowser;
    }

    /**
     * Pushes the builder's settings into its state; failures surface as ZalmerioBuilderException.
     */
    public abstract void updateBuilder() throws ZalmerioBuilderException;

    public AdminUIController getUiController() {
        return uiController;
    }

    public void setUiController(AdminUIController uiController) {
        this.uiController = uiController;
    }
}
