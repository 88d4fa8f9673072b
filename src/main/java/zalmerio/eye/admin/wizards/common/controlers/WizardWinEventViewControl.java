/*
 * Wizard page that gathers a set of hosts and which Windows event logs to watch, checks them, and
 * hands them to a helper that builds the child wizard nodes. setConfiguration creates the helper
 * from the page's XML configuration, so it must run before doNext. doNext validates the input,
 * copies the page settings into the helper, runs its configure step and replaces the data node's
 * children with what it returns. updateFromQuery presets the page for a single host, and export
 * reuses the same build path.
 */
package zalmerio.eye.admin.wizards.common.controlers;

import java.util.List;

import org.w3c.dom.Element;

import zalmerio.eye.admin.helpers.WinEventAdminHelper;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.WizardUtil;
import zalmerio.eye.admin.wizards.common.WizardViewControl;
import zalmerio.eye.admin.wizards.common.app.ApplicationWizardExecutionQuery;
import zalmerio.eye.admin.wizards.common.winevent.WizardWinEventHelper;

public class WizardWinEventViewControl extends WizardViewControl
{
    public static final String  WIZARD_WIN_EVENT_ELE = "WizardWinEvent";

    protected String[] hosts;
    protected boolean applicationEvents;
    protected boolean systemEvents;
    protected boolean securityEvents;
    protected WizardWinEventHelper helper;
    /**
     * Starts true; updateFromQuery switches it off when a query names a host.
     */
    protected boolean includeHostNameModule = true;
    protected String actualRootDir;

    protected void setConfiguration(Element elem)
    {
        super.setConfiguration(elem);
        WizardNode node = getData();
        // No data node means there is nothing to attach the wizard info to.
        if ( node != null)
            node.setWizardInfo( wizardInfo);

        // Only the first WizardWinEvent element is read; without one the helper is never created.
        Element e = WizardUtil.getFirstElementByTagName( elem, WIZARD_WIN_EVENT_ELE);
        if ( e != null)
            initHelper( e);
    }

    protected void initHelper( Element elem)
    {
        // The helper class is named by the element's "class" attribute and loaded through the
        // wizard's own class loader; it must be a WizardWinEventHelper or the cast fails.
        helper = (WizardWinEventHelper) WizardUtil.createWizardBuilder(
                elem.getAttribute("class"),
                wizardInfo.getClassLoader());
        helper.setConfiguration(elem, wizardInfo);
    }

    public boolean doNext()
    {
        // A fresh error model means messages from an earlier failed attempt do not pile up with
        // new ones.
        clearErrorModel();
        try
        {
            if ( !doValidation())
                return false;

            // Settings are copied on every call, so changes made on the page since the last
            // attempt reach the helper before configure() runs.
            helper.setHosts( getHosts());
            helper.setApplicationEvents( isApplicationEvents());
            helper.setSecurityEvents( isSecurityEvents());
            helper.setSystemEvents( isSystemEvents());
            helper.setIncludeHostNameModule( isIncludeHostNameModule());
            helper.setActualRootDir( getActualRootDir());
            helper.configure();
            List list = helper.getWizardNodes();

            WizardNode node = getData();
            // Children are replaced, not appended, so calling doNext twice does not duplicate
            // nodes.
            node.clearChilds();
            for ( int i = 0; i < list.size(); i++ )
                node.addChild((WizardNode) list.get(i));
            return true;
        } catch ( Exception e)
        {
            errorModel.addError("Configuration wizard encountered building problems:");
            errorModel.addError( e.getMessage());
            System.out.println( "e = " + e);
            e.printStackTrace();
            return false;
        }
    }

    public void setHosts(String[] hosts)
    {
        this.hosts = hosts;
    }

    public String[] getHosts()
    {
        return hosts;
    }

    protected boolean doValidation()
    {
        // The parent's result is kept, so a failure there still gives false even when the host
        // checks pass.
        boolean result = super.doValidation();
        // A null array and an empty array both count as no hosts; in wizard mode 1 the extra
        // "choose a host" line is left out.
        if ( hosts == null || hosts.length == 0)
        {
            errorModel.addError("No hosts were selected");
            if (wizardInfo.getWizardMode() != 1)
                errorModel.addError("Please choose at least one host");

            result = false;
        }
        else if ( !WinEventAdminHelper.isWindowsEventCanBeUsed())
        {
            errorModel.addError("Cannot setup windows event viewer");
            result = false;
        }

        return result;
    }

    protected boolean prepareExportData()
    {
        // Export builds its data through the same validate-and-configure path as moving to the
        // next page.
        return doNext();
    }

    public boolean isApplicationEvents()
    {
        return applicationEvents;
    }

    public void setApplicationEvents(boolean applicationEvents)
    {
        this.applicationEvents = applicationEvents;
    }

    public boolean isSecurityEvents()
    {
        return securityEvents;
    }

    public void setSecurityEvents(boolean securityEvents)
    {
        this.securityEvents = securityEvents;
    }

    public boolean isSystemEvents()
    {
        return systemEvents;
    }

    public void setSystemEvents(boolean systemEvents)
    {
        this.systemEvents = systemEvents;
    }

    public boolean isIncludeHostNameModule()
    {
        return includeHostNameModule;
    }

    public void setIncludeHostNameModule(boolean includeHostNameModule)
    {
        this.includeHostNameModule = includeHostNameModule;
    }

    public String getActualRootDir()
    {
        return actualRootDir;
    }

    public void setActualRootDir(String actualRootDir)
    {
        this.actualRootDir = actualRootDir;
    }

    public void updateFromQuery(ApplicationWizardExecutionQuery query)
    {
        super.updateFromQuery( query);
        // Without a host in the query the page settings stay untouched; with one, e.g. host "h1",
        // the page watches only "h1", turns on all three logs, drops the host-name module and
        // takes the root directory from the query's application root.
        if ( query.getHost() != null)
        {
            setHosts(new String[]{query.getHost()});
            setApplicationEvents( true);
            setSecurityEvents( true);
            setSystemEvents( true);
            setIncludeHostNameModule( false);
            setActualRootDir( query.getAppRoot());
        } 
    }
}
