/*
 * Deploys the applications that a wizard lists. For each deploy entry it looks up the app template
 * by id, builds a DeployAppRequest and hands it to AppsManager. When an entry has no data sources
 * of its own, a source list is built from the module members directly under the given root node,
 * each written as a "->" path. Entries whose template isn't found are skipped, and a failed
 * deployment is printed without stopping the remaining entries.
 */
package zalmerio.eye.admin.wizards.common.app;

import java.util.Iterator;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.apps.config.AppTemplate;
import zalmerio.eye.apps.config.deploy.DeployAppRequest;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.util.ModuleMembersUtil;

/**
 * @exclude
 *
 */
public class WizardAppBuilder {

    public WizardAppBuilder() {}

    public void deployApp(WizardInfo wizardInfo, WizardNode rootNode) {
        // A wizard with no deploy entries does nothing.
        if (wizardInfo.getAppsDeploys() == null ||
                wizardInfo.getAppsDeploys().length == 0) {
            return;
        }

        WizardAppDeployInfo[] apps = wizardInfo.getAppsDeploys();

        AppsManager appsMgr = AppsManager.getInstance();
        for (int i = 0; i < apps.length; i++) {
            WizardAppDeployInfo appInfo = apps[i];
            AppTemplate template = appsMgr.getAppTemplate(appInfo.getTemplateId());
            if (template == null) {
                continue;
            }

            DeployAppRequest req = new DeployAppRequest();
            req.setSource(template);
            String dataSources = appInfo.getDataSources();

            // Sources are generated only when the entry gives none and a root node is available.
            if ((dataSources == null || dataSources.length() == 0) && rootNode != null) {
                dataSources = "";
                String rootId = null;

                if (rootNode.getValue() instanceof ModuleMember) {
                    rootId = ((ModuleMember) rootNode.getValue()).getId();
                }

                String path = "";
                // The root module itself adds no prefix, so its children appear by bare name.
                if (rootId != null && rootId.length() > 0 && !rootId.equals("rootModule")) {
                    path = ModuleMembersUtil.getPathToRoot(rootId, "->");
                }

                Iterator iterator = rootNode.getChilds().iterator();
                while (iterator.hasNext()) {
                    WizardNode child = (WizardNode) iterator.next();
                    if (child.getValue() != null && child.getValue() instanceof ModuleMember) {
                        String name = ((ModuleMember) child.getValue()).getName();
                        // For example, if getPathToRoot returns P and the children are named a and
                        // b, the result is "folder.P->a,P->b". Under rootModule the result is
                        // "folder.a,b", because only the first entry carries the "folder." prefix.
                        String childPath = (path.length() > 0)
                                ? path + "->" + name : name;
                        if (dataSources.length() > 0) {
                            dataSources += ",";
                        } else {
                            dataSources += "folder.";
                        }
                        dataSources += childPath;
                    }
                }
            }

            // When nothing was found, neither the sources nor the append flag is set on the
            // request.
            if (dataSources != null && dataSources.length() > 0) {
                req.setSources(dataSources);
                req.setAppendSourcesToTemplate(true);
            }

            // An empty name is ignored and left to the deployment's own default.
            if (appInfo.getName() != null && appInfo.getName().length() > 0) {
                req.setName(appInfo.getName());
            }

            req.setUserContext(wizardInfo.getUserContext());
            try {
                appsMgr.deployNewApp(req);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
