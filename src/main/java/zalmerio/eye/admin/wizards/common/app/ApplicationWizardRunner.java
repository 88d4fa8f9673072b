/*
 * Runs a wizard headlessly from an ApplicationWizardExecutionQuery. run writes an audit entry,
 * looks the wizard up by id under the query's base directory, attaches the account and a clone of
 * the user context, and then walks the controller's chain of view controls from head to tail. Each
 * control is first updated from the query. Application and list controls get extra setup before
 * doNext; any other control just calls doNext. The first failing control stops the walk and its
 * errors are copied into the runner's errorModel, so run returns true only when every control in
 * the chain succeeded.
 */
package zalmerio.eye.admin.wizards.common.app;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.DefaultWizardBuilder;
import zalmerio.eye.admin.wizards.common.WizardControler;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.WizardUtil;
import zalmerio.eye.admin.wizards.common.WizardViewControl;
import zalmerio.eye.admin.wizards.common.controlers.WizardApplicationViewControl;
import zalmerio.eye.admin.wizards.common.controlers.WizardListViewControl;
import zalmerio.eye.admin.wizards.common.exec.WizardRunner;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;

/**
 * @exclude
 *
 */
public class ApplicationWizardRunner extends WizardRunner {
    protected static Logger log = Logger.getLogger(ApplicationWizardRunner.class);

    public ApplicationWizardRunner() {}

    public boolean run() {

        // Records the request at basic audit level under the system user context, using the
        // query's full toString text.
        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
                "CHANGE", "Application Wizard Runner", "WIZARDS", "Executing wizard for query " + query.toString());


        ApplicationWizardExecutionQuery q = getAppExecQuery();
        // A missing query ends the run with false and adds no errors.
        if (q == null) {
            return false;
        }
        String base = q.getWizardsBaseDirectory();
        WizardManager mgr = new WizardManager(base);
        WizardInfo wizardInfo = null;
        try {
            wizardInfo = mgr.getWizardById(q.getWizardId());
            if (wizardInfo == null) {
                return false;
            }

            wizardInfo.setAccount(q.getAccount());

            // When the query has no user context, the wizard keeps whatever context it already
            // had.
            UserContext userContext = null;
            if (q.getUserContext() != null) {
                userContext = (UserContext) q.getUserContext().clone();
                wizardInfo.setUserContext(userContext);
            }


            // A builder that isn't a DefaultWizardBuilder throws ClassCastException here; the
            // catch below logs it and the run returns false.
            DefaultWizardBuilder builder = (DefaultWizardBuilder) wizardInfo.getWizardBuilder();
            WizardControler controler = builder.getControler();

            return executeViewControls(controler, q);
        } catch (Exception e) {
            // Any exception during lookup or execution is only logged with the wizard id, and the
            // run reports false.
            log.error("Failed to get wizard from id " + q.getWizardId(), e);
        }
        return false;
    }

    /**
     * Returns false at once for a missing controller or an empty chain, so an empty wizard never
     * counts as a success.
     */
    protected boolean executeViewControls(WizardControler controler, ApplicationWizardExecutionQuery q) {
        if (controler == null || controler.getHead() == null) {
            return false;
        }

        WizardViewControl wvc = controler.getHead();
        boolean suc = true;

        while (wvc != null) {

            // Every control takes its values from the query before its own type-specific setup
            // runs.
            wvc.updateFromQuery(q);
            if (wvc instanceof WizardApplicationViewControl) {
                suc = executeWizardApplicationViewControl((WizardApplicationViewControl) wvc, q);
            } else if (wvc instanceof WizardListViewControl) {
                suc = executeWizardListViewControl((WizardListViewControl) wvc, q);
            } else {
                suc = wvc.doNext();
            }
            if (!suc) {
                // Only the failing control's errors are forwarded; controls that already succeeded
                // contribute nothing.
                String[] errors = wvc.getErrorModel().getErrors();
                if (errors != null && errors.length > 0) {
                    for (int i = 0; i < errors.length; i++) {
                        errorModel.addError(errors[i]);
                    }
                }
                return false;
            }
            wvc = wvc.getNext();
        }

        return true;
    }

    /**
     * Copies host, account and the application root path from the query onto the control, then
     * advances it.
     */
    private boolean executeWizardApplicationViewControl(WizardApplicationViewControl wvc,
                                                        ApplicationWizardExecutionQuery q) {
        if (wvc == null || q == null) {
            return false;
        }

        wvc.setHost(q.getHost());
        wvc.setAccount(q.getAccount());
        wvc.setRootDirectory(q.getAppRoot());

        return wvc.doNext();
    }

    /**
     * Marks every node in the control's tree as selected, resolves the parent module from the
     * query, and then advances the control with doNext(false).
     */
    private boolean executeWizardListViewControl(WizardListViewControl wvc, ApplicationWizardExecutionQuery q) {
        if (wvc == null || q == null) {
            return false;
        }

        try {

            WizardNode rootNode = wvc.getRootNode();
            List nodesList = new ArrayList();
            if (rootNode != null) {
                // getNodesAsList flattens the tree, and each entry's key is looked up again in the
                // root node so that the real node gets selected; with no root node the list stays
                // empty and the loop is skipped.
                nodesList = WizardUtil.getNodesAsList(rootNode);
            }
            for (int t = 0; t < nodesList.size(); t++) {
                WizardUtil.NodeInfo info = (WizardUtil.NodeInfo) nodesList.get(t);
                WizardNode node = rootNode.findNodeFromKey(info.key);
                node.setSelected(true);
            }


            SiteManagment mgmt = SiteManagment.getInstance();
            zalmerio.eye.Module parent = null;
            String modId = q.getParentModuleId();
            if (modId != null && modId.length() > 0) {
                // An id that names an existing module makes that module the parent.
                parent = mgmt.getModuleFromId(modId);
                if (parent == null) {
                    // For an unknown id, the root module becomes the parent and a new module named
                    // after the id is inserted between the root and all of its current children.
                    // For example, id "Sales" turns root -> [A, B] into root -> Sales -> [A, B].
                    // The new node is kept out of metadata and becomes the control's data.
                    parent = mgmt.getModuleFromId("rootModule");
                    zalmerio.eye.Module mod = new zalmerio.eye.Module();
                    mod.setName(modId);
                    WizardModuleNode newNode = new WizardModuleNode();
                    newNode.setValue(mod);
                    newNode.setSelected(true);
                    newNode.addChilds(rootNode.getChilds());
                    newNode.setAddToMetaData(false);
                    rootNode.clearChilds();
                    rootNode.addChild(newNode);
                    wvc.setData(newNode);
                }
            } else {
                // A missing or empty parent id uses "rootModule".
                parent = mgmt.getModuleFromId("rootModule");
            }
            rootNode.setValue(parent);

            wvc.setAccount(q.getAccount());
            wvc.setUserContext(q.getUserContext());
            return wvc.doNext(false);

        }
        catch (Exception e) {
            // Exceptions are logged and reported as false, without adding anything to the runner's
            // errorModel.
            log.error("Failed to execute wizard list view control", e);
        }
        return false;
    }

    public ApplicationWizardExecutionQuery getAppExecQuery() {
        return (ApplicationWizardExecutionQuery) this.query;
    }

}
