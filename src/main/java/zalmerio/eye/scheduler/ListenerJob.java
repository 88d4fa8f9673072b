/*
 * Decides whether this node should collect data for one listener account and, if so, queues a
 * log-collection-policy job covering all of the account's internal listener ids. execute runs a
 * chain of guards: licence, assigned-job permission, configured type and id, account info present
 * and not suspended, account present, and in a cluster the assigned-node check. Only after all of
 * these does it build the job from the account's collection policy. Only the type and id are
 * persisted as XML attributes; forceDataConsumers is passed to the builder but not written to XML.
 */
package zalmerio.eye.scheduler;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioLogCollectionPolicyJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.listeners.ListenerAccountInfo;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.util.XMLUtil;

public class ListenerJob extends XpoJob {
	public static final String LISTENER_ACCOUNT_TYPE_ATT = "listenerAccountType";
	public static final String LISTENER_ACCOUNT_ID_ATT= "listenerAccountId";
	
	protected String listenerAccountType;
	protected String listenerAccountId;
	protected List<String> lbmIds;
	protected boolean forceDataConsumers = false;
	
	protected static final Logger log = Logger.getLogger(ListenerJob.class);
	
	public ListenerJob(){
		
	}

	@Override
	public void execute() {
		if (!shouldBeExecutedByLicense()){
			return;
		}
		// Each guard from here on returns without logging, so a skipped run leaves no trace.
		if (!isAllowToExecuteAssignedJob())
			return;
		// Both the type and the id are needed to look the account up.
		if (listenerAccountType == null || listenerAccountId == null)
			return;
		
		ListenersManager listenersMgr = ListenersManager.getInstance();
		ListenerAccountInfo listenerAccountInfo = listenersMgr.getListenerAccountInfo(listenerAccountType, listenerAccountId);
		// Suspended accounts are skipped just like unknown ones.
		if(listenerAccountInfo == null || listenerAccountInfo.isSuspended())
			return;
		
		ListenerAccount listenerAccount = listenerAccountInfo.getListenerAccount();
		if (listenerAccount == null)
			return;
		
		String name = listenerAccountInfo.getName();
		// The processing node value "listeningNode" means the account's assigned node is used
		// instead; any other value is taken as the node name itself. For example, processing node
		// "listeningNode" with assigned node "n2" checks "n2".
		String assignedNode= listenerAccount.getProcessingNode();
		if (assignedNode!=null && assignedNode.equals("listeningNode")){
			assignedNode = listenerAccount.getAssignedNode();
		}
		// The node check applies only in cluster mode with a non-blank node; otherwise every node
		// that reaches this point goes on to queue the job.
		if (assignedNode!=null && assignedNode.trim().length()>0 && Configuration.getInstance().isCluster()){
			// The keep-alive timeout defaults to 300000 ms, five minutes, when the property is not
			// set, and is passed to shouldRunTaskByAssignedNode together with the node name.
			long assignedNodeKeepAliveTimeout=Configuration.getInstance().getPropertiesManager().getPropertyAsLong("cluster.job.logCollection.assignedNodeKeepAliveTimeout",300000L);
			// extraData gives shouldRunTaskByAssignedNode the task name, the machine and
			// description texts built from the account name.
			HashMap<String, Object> extraData = new HashMap<String, Object>();
			extraData.put("TASK_NAME", listenerAccountInfo.getName());
			extraData.put("MACHINE_NAME",assignedNode);
			extraData.put("ACTION_DESCRIPTION_SUBJECT","collecting listener data");
			extraData.put("ACTION_DESCRIPTION","collecting listener data of "+name);
			extraData.put("ACTION_DESCRIPTION_SYSTEM_ALERT","collection of listener data of "+name);
			if (!Configuration.shouldRunTaskByAssignedNode(assignedNode, assignedNodeKeepAliveTimeout, extraData)){
				return;
			}
		}
		try {
			// The internal ids are copied from the array into a fresh list (below) so that the
			// builder receives a List.
			String[] internalLbmIds = listenersMgr.getAllInternalListenerLbmId(listenerAccountInfo);
			
			//add logCollectionPolicy job
			ZalmeRioLogCollectionPolicyJobBuilder builder = new ZalmeRioLogCollectionPolicyJobBuilder();
			String logCollectionPolicyId = listenerAccount.getCollectionPolicy();
			// The builder is given both the policy id taken from the account and the policy object
			// looked up for it.
			LogCollectionPolicy logCollectionPolicy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy(logCollectionPolicyId);
			builder.setLogCollectionPolicyId(logCollectionPolicyId);
			builder.setLogCollectionPolicy(logCollectionPolicy);
			List<String> lbmIds = new ArrayList<String>();
			for (String internalLbmId : internalLbmIds) {
				lbmIds.add(internalLbmId);
			}
			builder.setLbmIds(lbmIds);
			builder.setForceDataConsumers(forceDataConsumers);
			ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
			// The builder may return null, in which case nothing is queued and nothing is logged.
			if (job!=null){
				ZalmeRioJobsManager.getInstance().addJob(job);
			}
		} catch (Exception e) {
			// Failures in looking up ids or the policy, or in building or queuing the job, are
			// logged with the account name and id and go no further.
			log.error("Failed to add listener job for "+ name + " ("+listenerAccountId+")",e);
		}
	}
	
	
public void setConfiguration(Element elem){
		setListenerAccountType(XMLUtil.getAttribute(elem, LISTENER_ACCOUNT_TYPE_ATT, null));
		setListenerAccountId(XMLUtil.getAttribute(elem, LISTENER_ACCOUNT_ID_ATT, null));
	}
public Element getConfiguration(Document doc){
	Element elem=super.getConfiguration(doc);
	// Each attribute is written only when set, so an unset one is absent from the element and
	// reads back as null through setConfiguration.
	if (listenerAccountType!=null){
		elem.setAttribute(LISTENER_ACCOUNT_TYPE_ATT,listenerAccountType);
	}
	if (listenerAccountId!=null){
		elem.setAttribute(LISTENER_ACCOUNT_ID_ATT,listenerAccountId);
	}
		return elem;
	}
	
	public String getListenerAccountType() {
		return listenerAccountType;
	}


	public void setListenerAccountType(String listenerAccountType) {
		this.listenerAccountType = listenerAccountType;
	}


	public String getListenerAccountId() {
		return listenerAccountId;
	}


	public void setListenerAccountId(String listenerAccountId) {
		this.listenerAccountId = listenerAccountId;
	}

	public List<String> getLbmIds() {
		return lbmIds;
	}

	public void setLbmIds(List<String> lbmIds) {
		this.lbmIds = lbmIds;
	}

	public boolean isForceDataConsumers() {
		return forceDataConsumers;
	}

	public void setForceDataConsumers(boolean forceDataConsumers) {
		this.forceDataConsumers = forceDataConsumers;
	}

}
