/*
 * Reports deployment progress for a patch held in the inherited model as a PatchBuilder. When the
 * patch publishes to this node and already has a nonzero patch status, the builder's own finished
 * flag decides. Otherwise the publishing status of each cluster and remote instance is counted,
 * and its display text is recorded by instance id. Once finished, the cached entry under
 * "DeployPatchBEExecuter", the key the constructor sets, is removed.
 */
package zalmerio.middleware.bl.manager.administration.about.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Iterator;
import java.util.List;

import zalmerio.eye.patch.EnterpriseInstance;
import zalmerio.eye.patch.EnterpriseInstancePublishingInfo;
import zalmerio.eye.patch.PatchBuilder;
import zalmerio.middleware.bl.commons.audit.AuditException;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.about.pojo.DeployPatchStatus;

public class CheckPatchStatusBEExecuter extends BEExecuter {
	
	private HttpServletRequest request;
	
	public CheckPatchStatusBEExecuter(HttpServletRequest request) {
		super();
		this.request = request;
		setCacheKey("DeployPatchBEExecuter");
	}
	
	@Override
	protected Object getStoreModel() {
		return null;
	}

	@Override
	public AuditMessage getAuditMessage() throws AuditException {
		return NO_AUDIT;
	}

	@Override
	protected Object executeProcess() throws Exception  {
		DeployPatchStatus status = new DeployPatchStatus();
		// With no patch in progress there is nothing to track, so the result is simply marked
		// finished.
		if (model==null) {
			status.setFinished(true);
			return status;
		}
		
		PatchBuilder patchBuilder = (PatchBuilder) model;
		
		if (patchBuilder.isPublishToSelf()) {
			if (patchBuilder.getPatchStatus()!=0) {
				boolean isFinished = patchBuilder.isFinished();
				if (isFinished)
					removeCache("DeployPatchBEExecuter");
				status.setFinished(isFinished);
				return status;
			}
		}
		
		EnterpriseInstance currentInstance = patchBuilder.getCurrentInstance();
		List<EnterpriseInstance> clusterInstances = currentInstance.getClusterInstances();
		List<EnterpriseInstance> remoteInstances = currentInstance.getRemoteInstances();
		
		boolean isDeployToCurrent = false;
		
		int numOfClusterNotFinished = 0;
		int numOfRemoteNotFinished = 0;
		
		for (Iterator<EnterpriseInstance> iterator = clusterInstances.iterator(); iterator.hasNext();) {
			EnterpriseInstance enterpriseInstance = iterator.next();
			int intStatus = enterpriseInstance.getPublishingStatus();
			if (isNotFinished(intStatus)) {
				numOfClusterNotFinished++;
			}
			status.getClusterStatuses().put(enterpriseInstance.getId(), EnterpriseInstancePublishingInfo.getDisplayStatus(intStatus));
		}
		
		// When publishing to this node, exactly one unfinished cluster instance sets the
		// send-deploy-to-current flag; with two or none it stays false.
		if (patchBuilder.isPublishToSelf()) {
			isDeployToCurrent = numOfClusterNotFinished==1;
		}
		status.setSendDeployToCurrent(isDeployToCurrent);
		
		for (Iterator<EnterpriseInstance> iterator = remoteInstances.iterator(); iterator.hasNext();) {
			EnterpriseInstance enterpriseInstance = iterator.next();
			int intStatus = enterpriseInstance.getPublishingStatus();
			if (isNotFinished(intStatus)) {
				numOfRemoteNotFinished++;
			}
			status.getRemoteStatuses().put(enterpriseInstance.getId(), EnterpriseInstancePublishingInfo.getDisplayStatus(intStatus));
		}
		
		// Finished is derived from the counts only when not publishing to this node, and needs
		// zero unfinished cluster and zero unfinished remote instances. In the publish-to-self
		// case that reaches here, the patch status was 0, so the result stays unfinished.
		boolean isFinished = false;
		if (!patchBuilder.isPublishToSelf()) {
			isFinished = numOfClusterNotFinished==0 && numOfRemoteNotFinished==0;
		}
		if (isFinished)
			removeCache("DeployPatchBEExecuter");
		status.setFinished(isFinished);
		return status;
	}

	// publishing statuses 0 to 3 are still in progress
	private boolean isNotFinished(int intStatus) {
		return intStatus == 0 || intStatus == 1
				|| intStatus == 2 || intStatus == EnterpriseInstancePublishingInfo.STATUS_UPDATING;
	}

	
}
