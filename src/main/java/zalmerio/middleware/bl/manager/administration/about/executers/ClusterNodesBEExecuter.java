/*
 * Builds the rows of the cluster nodes table. It asks EnterpriseManager for the current instance
 * with cluster but not remote information, and takes its cluster instance list or falls back to
 * the current instance alone. Each instance becomes a ClusterNode with a labelled name, type,
 * version, state, checkbox flags and publishing text. The rows pass through the inherited convert
 * before returning.
 */
package zalmerio.middleware.bl.manager.administration.about.executers;

import java.util.ArrayList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.patch.EnterpriseInstance;
import zalmerio.eye.patch.EnterpriseInstancePublishingInfo;
import zalmerio.eye.patch.EnterpriseManager;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.about.pojo.ClusterNode;

public class ClusterNodesBEExecuter extends ListViewBEExecuter {

	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("Cluster nodes", AuditActionType.VIEW, AuditActionContext.CONFIGURATION);
	}

	@Override
	protected List<Object> getListModel() throws Exception {

		EnterpriseManager enterpriseManager = EnterpriseManager.getInstance();
		boolean isRunning = enterpriseManager.isRunning();
		EnterpriseManager.EnterpiseInstanceQuery q = new EnterpriseManager.EnterpiseInstanceQuery();
		q.setIncludeClusterInfo(true);
		q.setIncludeRemoteInfo(false);
		EnterpriseInstance currentInstance = enterpriseManager.getCurrentEnterpriseInstance(q);
		
		List<EnterpriseInstance> clusterInstances = null;
		if (isRunning) {
			clusterInstances = currentInstance.getClusterInstances();
		} else {
			if (currentInstance != null) {
				clusterInstances = currentInstance.getClusterInstances();
			}
		}
		// With no cluster list, the table shows only the current instance, if there is one.
		if (clusterInstances == null) {
			clusterInstances = new ArrayList<>();
			if (currentInstance != null) {
				clusterInstances.add(currentInstance);
			}
		}

		List<ClusterNode> retVal = new ArrayList<ClusterNode>();

		for (int t = 0; clusterInstances != null && t < clusterInstances.size(); t++) {
			ClusterNode node = new ClusterNode();

			EnterpriseInstance clusterInstance = clusterInstances.get(t);

			// A current master node reads, for example, "node1 (Current Node) (Master)", and a
			// non-current master reads "node1 (Master)".
			String name = clusterInstance.getName();
			if (clusterInstance.isCurrent()) {
				name += " (Current Node)";
				if (clusterInstance.isMaster()) {
					name += " (Master)";
				}
			} else {
				if (clusterInstance.isMaster()) {
					name += " (Master)";
				}
			}
			node.setName(name);

			node.setType(EnterpriseInstance.getClusterInstanceTypeDisplay(clusterInstance.getClusterInstanceType()));
			// A build above zero gives the instance version, or the configured version if the
			// instance has none, followed by the build, so "7.2" with build 15 becomes "7.2.15"; a
			// build of 0 or less gives "Unknown".
			String version;
			if (clusterInstance.getBuild() > 0) {
				version = clusterInstance.getVersion();
				if (version == null) {
					version = Configuration.getVersion();
				}
				version += "." + clusterInstance.getBuild();
			} else {
				version = "Unknown";
			}

			node.setVersion(version);

			node.setWar(clusterInstance.isWar());
			node.setState(EnterpriseInstance.getStateDisplay(clusterInstance.getState()));
			// A row is enabled only while the manager is not running and the instance is in state
			// 1 and not a WAR deployment; it shows checked only while running, for a selected
			// instance in state 1.
			node.setDisabled(clusterInstance.getState() != 1
					|| isRunning || clusterInstance.isWar());
			node.setChecked(clusterInstance.getState() == 1
					&& clusterInstance.isSelected() && isRunning);

			String publishingInfoText = "";
			// Publishing text appears only for selected instances while the manager is not
			// running. A non-empty message wins over the display status, and a null message or
			// status leaves the text empty.
			if (clusterInstance.isSelected() && !isRunning) {
				EnterpriseInstancePublishingInfo publishingInfo = clusterInstance.getPublishingInfo();
				if (publishingInfo != null) {
					String displayStatus = publishingInfo.getDisplayStatus();

					String message = publishingInfo.getMessage();
					if (message != null && displayStatus != null) {
						if (!message.isEmpty()) {
							publishingInfoText += message;
						} else {
							publishingInfoText += displayStatus;
						}
					}
				}
			}
			node.setPublishState(publishingInfoText);
			retVal.add(node);
		}

		return convert(retVal, new Object());
	}
}
