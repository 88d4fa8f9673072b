/*
 * Scheduled job that queues the collection of one log collection policy. Only the policy id
 * round-trips through the XML configuration. The lbm id list and the force, user-priority and live
 * flags are set through setters and passed unchanged to the builder. execute applies three gates
 * in order: the license, isAllowToExecuteAssignedJob, and, in a cluster where the policy names an
 * assigned node, Configuration.shouldRunTaskByAssignedNode. Only after all three pass does it
 * build the job and enqueue it.
 */
package com.zalmerio.logcollection.scheduler;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioLogCollectionPolicyJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.scheduler.XpoJob;
import zalmerio.eye.util.XMLUtil;

public class LogCollectionPolicyJob extends XpoJob {
	
	
	public static final String LOG_COLLECTION_POLICY_ID_ATT = "logCollectionPolicyId";
	
	
	protected String logCollectionPolicyId;
	/**
	 * Passed as is to the builder and never read from or written to XML, so it may be null.
	 */
	protected List<String> lbmIds;
	protected boolean forceDataConsumers = false;
	protected boolean isUserPriority = false;
	protected boolean isLive = false;
	
	protected static final Logger log = Logger.getLogger(LogCollectionPolicyJob.class);
	
	public void execute() {
		
		if(!shouldBeExecutedByLicense())
			return;
		
		if(!isAllowToExecuteAssignedJob())
			return;
		// if is cluster and current node is not the assigned node, do not run the job
		
		if(logCollectionPolicyId != null) {
			LogCollectionPolicy logCollectionPolicy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy(logCollectionPolicyId);
			if(logCollectionPolicy != null) {
				
				String assignedNode = logCollectionPolicy.getAssignedNode();
				// The node gate applies only when the node is non-blank and the system is
				// clustered. An assigned node of "  " counts as unassigned, so the job runs on any
				// node.
				if (assignedNode != null && assignedNode.trim().length() > 0 && Configuration.getInstance().isCluster()) {
					// The timeout defaults to 5 * 60 * 1000 = 300000 when the property is unset.
					// It is passed with the node name to decide whether this node runs the task.
					long assignedNodeKeepAliveTimeout = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("cluster.job.logCollection.assignedNodeKeepAliveTimeout", 5 * 60 * 1000L);
					// Texts naming the policy and the action, handed to
					// shouldRunTaskByAssignedNode together with the node and the timeout.
					HashMap<String, Object> extraData = new HashMap<String, Object>();
					extraData.put("TASK_NAME", logCollectionPolicy.getName());
					extraData.put("MACHINE_NAME", assignedNode);
					extraData.put("ACTION_DESCRIPTION_SUBJECT", "collecting data");
					extraData.put("ACTION_DESCRIPTION", "collecting data from logs which are members of the " + logCollectionPolicy.getName() + " collection policy");
					extraData.put("ACTION_DESCRIPTION_SYSTEM_ALERT", "collection of policy " + logCollectionPolicy.getName());

					if(!Configuration.shouldRunTaskByAssignedNode(assignedNode, assignedNodeKeepAliveTimeout, extraData)){
						return;
					}
				}
				try {
					ZalmeRioLogCollectionPolicyJobBuilder builder = new ZalmeRioLogCollectionPolicyJobBuilder();
					builder.setLogCollectionPolicyId(logCollectionPolicyId);
					builder.setLogCollectionPolicy(logCollectionPolicy);
					builder.setLbmIds(lbmIds);
					builder.setForceDataConsumers(forceDataConsumers);
					builder.setLive(isLive);
					builder.setUserPriority(isUserPriority);
					ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
					// The builder may return null, and then nothing is queued and nothing is
					// logged.
					if(job != null) {
						ZalmeRioJobsManager.getInstance().addJob(job);
					}
				} catch (Exception e) {
					// Any build or queue exception is logged with the policy name and id and
					// swallowed.
					log.error("Failed to add log collection policy job "+logCollectionPolicy.getName()+" ("+logCollectionPolicyId+")", e);
				}
			}
		}
	}
	
	public void setConfiguration(Element elem) {
		// Only the policy id is read here. lbmIds and the flags keep whatever values the setters
		// gave them.
		setLogCollectionPolicyId(XMLUtil.getAttribute(elem, LOG_COLLECTION_POLICY_ID_ATT, null));
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		
		if(logCollectionPolicyId != null) 
			elem.setAttribute(LOG_COLLECTION_POLICY_ID_ATT, logCollectionPolicyId);
		
		return elem;
	}
	
	public String getLogCollectionPolicyId() {
		return logCollectionPolicyId;
	}

	public void setLogCollectionPolicyId(String logCollectionPolicyId) {
		this.logCollectionPolicyId = logCollectionPolicyId;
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

	public boolean isUserPriority() {
		return isUserPriority;
	}

	public void setUserPriority(boolean isUserPriority) {
		this.isUserPriority = isUserPriority;
	}

	public boolean isLive() {
		return isLive;
	}

	public void setLive(boolean isLive) {
		this.isLive = isLive;
	}
	
	
}
