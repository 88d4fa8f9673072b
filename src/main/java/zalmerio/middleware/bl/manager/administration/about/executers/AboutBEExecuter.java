/*
 * Assembles the about page: a fixed download link, the installed version string, an up-to-date
 * flag, and two node tables. The tables come from running cluster-node and remote-node executers
 * with this caller's user data. Before that, init asks EnterpriseManager for the current instance
 * with cluster and remote info included. Each load is audited as a configuration view.
 */
package zalmerio.middleware.bl.manager.administration.about.executers;

import java.io.FileInputStream;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.patch.EnterpriseManager;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.system.health.repository.info.SystemHealthRepositorySystemInfo;
import zalmerio.eye.system.health.repository.info.SystemHealthRepositorySystemInfoProperties;
import zalmerio.eye.system.health.repository.info.SystemHealthRepositorySystemProperty;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.view.ViewRepresentationFactory;
import zalmerio.middleware.bl.commons.view.ViewRepresentationInitRequest;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.about.pojo.AboutPage;

public class AboutBEExecuter extends BEExecuter {

    public static final String NODES_CONF_MODEL_NAME = "ClusterNodes";

    @Override
    public AuditMessage getAuditMessage() {
        return new AuditMessage("Loaded about page", AuditActionType.VIEW, AuditActionContext.CONFIGURATION);
    }

    @Override
    protected Object executeProcess() throws Exception {
        AboutPage retVal = new AboutPage();

        // Runs before the node tables are built; the instance it returns is not kept.
        init();

        retVal.setWebsite("http://downloads.example/product/redirects.jsp?redirectRequest=download");
        retVal.setInstalledVersion(getInstalledVersion());
        retVal.setUpToDate(isUpToDate());
        retVal.setNodesTable(getClusterTable());
        retVal.setRemoteNodesTable(getRemoteNodesTable());
        return retVal;
    }

    public void init() {
        EnterpriseManager.EnterpiseInstanceQuery query = new EnterpriseManager.EnterpiseInstanceQuery();
        query.setIncludeClusterInfo(true);
        query.setIncludeRemoteInfo(true);
        EnterpriseManager.getInstance().getCurrentEnterpriseInstance(query);
    }

    /**
     * Appends "." and the build from info.properties to the configured version, so "7.1" with
     * build "42" gives "7.1.42". A missing file, a failed read or an empty build leaves the plain
     * version, because exceptions are swallowed and the stream is closed in finally.
     */
    private String getInstalledVersion() {
        String build = null;
        String buildString = "";
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(Configuration.ZALMERIO_ROOT_PATH + "conf/ui/strings/info.properties");
            Properties prop = new Properties();
            prop.load(fis);
            build = prop.getProperty("build");
            if (build != null && build.length() > 0) {
                buildString = "." + build;
            }
        } catch (Exception e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }

        return Configuration.zalmerioTypeVersion + buildString;
    }

    /**
     * Returns true unless every step of the system-health lookup finds an available version. When
     * it is found, both strings are compared as doubles, so current "7.1" against available "7.2"
     * gives false. A value that is not numeric throws NumberFormatException out of executeProcess.
     */
    private boolean isUpToDate() {
        boolean retVal = true;
        String availableVersion = null;

        SystemHealthRepositorySystemInfo info = (SystemHealthRepositorySystemInfo) ZalmeRioSystemHealth.getInstance().getRepository().getData(
                "system_info");
        if (info != null) {
            SystemHealthRepositorySystemInfoProperties properties = (SystemHealthRepositorySystemInfoProperties) info
                    .getData("zalmerioInfo");
            if (properties != null) {
                SystemHealthRepositorySystemProperty property = properties.getProperty("avilableVersion_xpologenv");
                if (property != null) {
                    availableVersion = property.getValue();
                }
            }
        }

        if (availableVersion != null) {
            double avlVersion = Double.parseDouble(availableVersion);
            double currVersion = Double.parseDouble(Configuration.zalmerioTypeVersion);
            retVal = currVersion >= avlVersion;
        }

        return retVal;
    }

    /**
     * Runs a cluster-nodes executer with a table view over the "ClusterNodes" model, the caller's
     * user data and a null action permission; any failure comes back wrapped in a
     * MiddlewareException.
     */
    private Object getClusterTable() throws MiddlewareException {
        Object retVal = null;

        ClusterNodesBEExecuter executer = new ClusterNodesBEExecuter();
        executer.setViewBuilder(ViewRepresentationFactory.getViewRepresentation(ViewType.Table.toString(), new ViewRepresentationInitRequest("ClusterNodes")));
        BERequest request = new BERequest();
        request.setRestName("Nodes-List_table");
        request.setUserData(getUserData());
        request.setActionPermission(null);

        try {
            executer.init(request);
            retVal = executer.execute();
        } catch (Exception e) {
            throw new MiddlewareException("error in building cluster nodes list view", e);
        }

        return retVal;
    }

    /**
     * Mirrors the cluster table but uses the literal view type "table" and its own rest name,
     * while reusing the "ClusterNodes" view model.
     */
    private Object getRemoteNodesTable() throws MiddlewareException {
        Object retVal = null;

        RemoteNodesBEExecuter executer = new RemoteNodesBEExecuter();
        executer.setViewBuilder(
                ViewRepresentationFactory.getViewRepresentation("table", new ViewRepresentationInitRequest("ClusterNodes")));
        BERequest request = new BERequest();
        request.setRestName("Remote Nodes-List_table");
        request.setUserData(getUserData());
        request.setActionPermission(null);

        try {
            executer.init(request);
            retVal = executer.execute();
        } catch (Exception e) {
            throw new MiddlewareException("error in building cluster remote nodes list view", e);
        }

        return retVal;
    }
}
