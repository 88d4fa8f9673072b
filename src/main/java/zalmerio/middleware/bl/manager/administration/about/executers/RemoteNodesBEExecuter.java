/*
 * Builds the remote-node rows for a list view from the enterprise manager's view of remote
 * instances. While a publish run is in progress it reads the current instance queried with cluster
 * info only. Otherwise it takes the manager's remote list and, if that is null, queries the
 * current instance again with remote info included. Each row from the current instance's remote
 * map gives a "name(host)" label, deployment type, version, WAR flag, state, whether it can be
 * checked, and the last publishing message. Selection is shown only during a run, and publishing
 * results only after one.
 */
package zalmerio.middleware.bl.manager.administration.about.executers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.patch.EnterpriseInstance;
import zalmerio.eye.patch.EnterpriseInstancePublishingInfo;
import zalmerio.eye.patch.EnterpriseManager;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.about.pojo.ClusterNode;

public class RemoteNodesBEExecuter extends ListViewBEExecuter {

	/**
	 * @see zalmerio.middleware.bl.commons.executers.ListViewBEExecuter#getAuditMessage()
	 */
	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("View Remote Nodes", AuditActionType.VIEW, AuditActionContext.CONFIGURATION);
	}

	@Override
	protected List<Object> getListModel() throws Exception {
		List<Object> retVal = new ArrayList<Object>();
		EnterpriseManager enterpriseManager = EnterpriseManager.getInstance();
		boolean isRunning = enterpriseManager.isRunning();
		
		// The first query leaves remote info out; it is requested only on the fallback path.
		EnterpriseManager.EnterpiseInstanceQuery query = new EnterpriseManager.EnterpiseInstanceQuery();
		query.setIncludeClusterInfo(true);
		query.setIncludeRemoteInfo(false);
		
		EnterpriseInstance currentInstance = enterpriseManager.getCurrentEnterpriseInstance(query);
		List<EnterpriseInstance> remoteInstances = null; 
		
		// During a run, the running instance's own remote list is used.
		if(isRunning) {
			remoteInstances = currentInstance.getRemoteInstances();
		}else {
			// When not running, the manager's remote list is preferred, and a fresh query with
			// remote info is made only if that list is null.
			remoteInstances = enterpriseManager.getRemoteInstances();
			if(remoteInstances == null) {
				query = new EnterpriseManager.EnterpiseInstanceQuery();
				query.setIncludeClusterInfo(true);
				query.setIncludeRemoteInfo(true);
				
				currentInstance = EnterpriseManager.getInstance().getCurrentEnterpriseInstance(query);
				if (currentInstance != null) {
					remoteInstances = currentInstance.getRemoteInstances();
				}
			}
		}

		// The list only decides whether rows are built; the rows themselves come from the current
		// instance's remote map, in HashMap iteration order, which is not sorted.
		if (remoteInstances != null) {
			HashMap<String, EnterpriseInstance> map = currentInstance.getRemoteInstancesMap();
			if (map != null) {
				Iterator<Map.Entry<String, EnterpriseInstance>> it = map.entrySet().iterator();
				Map.Entry<String, EnterpriseInstance> entry = null;

				while (it.hasNext()) {
					entry = it.next();
					String id = entry.getKey();
					EnterpriseInstance remoteInstance = entry.getValue();

					ClusterNode node = new ClusterNode();
					String name = remoteInstance.getName();
					String host = remoteInstance.getHost();
					// Example: name "alpha" and host "hostA" give the label "alpha(hostA)".
					node.setName(String.format("%s(%s)",name,host));
					node.setType(EnterpriseInstance.getDeploymentTypeDisplay(remoteInstance.getDeploymentType()));

					String version;
					// A version is shown only for a positive build: version "V" with build 15
					// gives "V.15", a null version takes the configured version, and a build of
					// zero or less gives "Unknown".
					if (remoteInstance.getBuild() > 0) {
						version = remoteInstance.getVersion();
						if (version == null) {
							version = Configuration.getVersion();
						}
						version += "." + remoteInstance.getBuild();
					} else {
						version = "Unknown";
					}
					node.setVersion(version);
					node.setWar(remoteInstance.isWar());
					node.setState(EnterpriseInstance.getStateDisplay(remoteInstance.getState()));
					// only nodes in state 1 can be selected
					node.setDisabled(remoteInstance.getState() != 1 || isRunning || remoteInstance.isWar());
					// A checkmark is shown only during a run, for selected nodes in state 1.
					node.setChecked(remoteInstance.getState() == 1 && remoteInstance.isSelected() && isRunning);

					String publishingInfoText = "";
					// Publishing info is shown only after a run, for nodes that were selected; a
					// non-empty message wins over the display status, and both must be non-null
					// for anything to show.
					if (remoteInstance.isSelected() && !isRunning) {
						EnterpriseInstancePublishingInfo publishingInfo = remoteInstance.getPublishingInfo();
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
			}
		}

		return convert(retVal, new Object());
	}
}
