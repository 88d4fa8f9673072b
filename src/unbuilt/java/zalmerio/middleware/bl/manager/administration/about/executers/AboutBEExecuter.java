/*
 * Assembles the about page: the installed version, whether it is up to date, a link, and two
 * nested tables built by running the cluster and remote nodes executers. executeProcess first runs
 * init, which queries the current enterprise instance with cluster and remote information, then
 * fills each AboutPage field in turn.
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
	/**
	 * View configuration name used for both nested tables.
	 */
	public static final String NODES_CONF_MODEL_NAME="ClusterNodes";
	
	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("Loaded about page", AuditActionType.VIEW, AuditActionContext.CONFIGURATION);
	}

	@Override
	protected Object executeProcess() throws Exception {
		AboutPage retVal = new AboutPage();
		init( );
		retVal.setWebsite("http://downloads.example/product/redirects.jsp?redirectRequest=download");
		retVal.setInstalledVersion(getInstalledVersion());
		retVal.setUpToDate(isUpToDate());
		retVal.setNodesTable(getClusterTable());
		retVal.setRemoteNodesTable(getRemoteNodesTable());
		return retVal;
	}

	public void init(){
		EnterpriseManager.EnterpiseInstanceQuery q = new EnterpriseManager.EnterpiseInstanceQuery();
		q.setIncludeClusterInfo(true);
		q.setIncludeRemoteInfo(true);
		
		// The returned instance is discarded here.
		EnterpriseManager.getInstance().getCurrentEnterpriseInstance(q);
	}
	
	/**
	 * Appends the build from conf/ui/strings/info.properties to the configured version, so "7.2"
	 * and build "15" give "7.2.15"; a missing file, a missing or empty build key, or any read
	 * error yields the version alone.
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
			// The stream is closed in finally so it is released whether or not loading succeeded;
			// a close failure is ignored.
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
	 * Defaults to true when the health repository has no system info, properties or
	 * available-version entry. Otherwise both versions are parsed as decimal numbers, so current
	 * "7.2" against available "7.3" gives false. A version string that is not a number makes
	 * parseDouble throw out of executeProcess.
	 */
	private boolean isUpToDate() {
		boolean retVal = true;
		String availableVersion = null;
		SystemHealthRepositorySystemInfo info = (SystemHealthRepositorySystemInfo) ZalmeRioSystemHealth.getInstance()
				.getRepository().getData("system_info");
		if (info != null) {
			SystemHealthRepositorySystemInfoProperties properties = (SystemHealthRepositorySystemInfoProperties) info
					.getData("zalmerioInfo");
			if (properties != null) {
				SystemHealthRepositorySystemProperty property = properties
						.getProperty("avilableVersion_xpologenv");
				if (property != null) {
					availableVersion = property.getValue();
				}
			}
		}
		if (availableVersion != null) {
			double avlVersion = Double.parseDouble(availableVersion);
			double currVersion = Double.parseDouble(Configuration.zalmerioTypeVersion);
			retVal = (currVersion >= avlVersion);
		}
		return retVal;
	}
	
	/**
	 * Runs a ClusterNodesBEExecuter as a nested request with this executer's user data and no
	 * action permission, rendering its rows as a table; any failure in init or execute is rethrown
	 * as a MiddlewareException.
	 */
	private Object getClusterTable() throws  MiddlewareException{
		Object retVal = null;
		ClusterNodesBEExecuter executer = new ClusterNodesBEExecuter();
		executer.setViewBuilder(ViewRepresentationFactory.getViewRepresentation(ViewType.Table.toString(),
				new ViewRepresentationInitRequest(NODES_CONF_MODEL_NAME)));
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
	 * Same sequence as the cluster table, with a RemoteNodesBEExecuter and its own rest name.
	 */
	private Object getRemoteNodesTable() throws  MiddlewareException{
		Object retVal = null;
		RemoteNodesBEExecuter executer = new RemoteNodesBEExecuter();
		executer.setViewBuilder(ViewRepresentationFactory.getViewRepresentation("table",
				new ViewRepresentationInitRequest(NODES_CONF_MODEL_NAME)));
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
