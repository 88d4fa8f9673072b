/*
 * Resolves one remote node into an instance under the current instance, as a task run by a worker
 * pool. run checks the node's host health and verifies its remote API; if either fails, or the
 * node returns no instance, a placeholder built from the node's id, name and host with state 2 is
 * added instead. Otherwise the node is sent a system-info message asking for cluster and remote
 * info at this level, and its reply is added unless it is marked ignore.
 */
package zalmerio.eye.patch;

import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.config.Configuration;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.messaging.producers.admin.SystemInfoMessageProducerHandler;
import zalmerio.eye.remote.RemoteApiHelper;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryHostInfo;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

public class RemoteEnterpriseInstanceResolver  implements ResourceConsumer{

	private static final Logger log = Logger.getLogger(RemoteEnterpriseInstanceResolver.class);
	
	// parameters
	protected EnterpriseInstance currentInstance;
	protected XplgNode xplgNode;
	protected String sourceId;
	protected int level;
	
	// fields
	protected boolean cancel;
	/**
	 * Set only while a query is in flight, so stop can close it from another thread.
	 */
	protected ZalmeRioClientCommunication comm;
	
	
	
	/**
	 * Reads the node id here, so xplgNode must not be null even though run allows for a null node.
	 */
	public RemoteEnterpriseInstanceResolver(EnterpriseInstance currentInstance, XplgNode xplgNode,
			int level) {
		this.currentInstance = currentInstance;
		this.xplgNode = xplgNode;
		sourceId = xplgNode.getId();
		this.level = level;
	}


	@Override
	public void run(ResourceConsumptionInfo info) throws Exception {
		// A disabled or missing node adds nothing, not even a placeholder.
		if(xplgNode != null && xplgNode.isEnabled()){
			// verify host
			SystemHealthRepositoryHostInfo hostInfo = SystemHealthHelper.getHostInfo(xplgNode.getHost(), SystemHealthRepositoryHostInfo.REMOTE_ZALMERIO, xplgNode.getId(), xplgNode.getPort());
			// A null host info counts as runnable and the checks go on.
			if(hostInfo != null && !hostInfo.canBeRun()) {
				addStoppedInstance();
				return; 
			}
			
			try{
				if(!RemoteApiHelper.verifyRemote(xplgNode)) {
					addStoppedInstance();
					return;
				}
			}
			catch (Exception e) {
				log.error("Failed to verify remote  for node "+xplgNode.getId()+" , "+xplgNode.getName(), e);
				addStoppedInstance();
				return;
			}
			
			EnterpriseInstance remoteInstance = getRemoteEnterpriseInstance();
			if(remoteInstance != null){
				if(remoteInstance.getState() != EnterpriseInstance.STATE_IGNORE)
					currentInstance.addRemoteInstance(remoteInstance);
			}
			else{
				addStoppedInstance();
				
			}
		}
		
	}


	protected EnterpriseInstance getRemoteEnterpriseInstance(){
		SystemInfoMessageProducerHandler handler = new SystemInfoMessageProducerHandler();
		handler.setXplgNode(xplgNode);
		handler.setSourceId(sourceId);
		handler.setIncludeClusterInfo(true);
		handler.setIncludeRemoteInfo(true);
		handler.setLevel(level);
		
		Properties extProp = new Properties();
		// Read timeout from configuration, 300000 if the property is absent, passed to the node's
		// communication factory.
		int readTimeout = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("media.http.patchResolveReadTimeout", 300000);
		extProp.setProperty("readTimeoout", String.valueOf(readTimeout));
		comm = xplgNode.createZalmeRioClientCommunication(extProp);
		if(comm != null){
			try{
				comm.connect();
				ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
				executer.sendMessage(handler);
			}
			catch (Exception e) {
				log.error("Failed to get xplg node info for node "+xplgNode.getId()+" , "+xplgNode.getName(), e);
			}
			finally{
				// Closed in finally so a failed send still releases the connection; the result
				// then comes from whatever the handler received, which run treats as unreachable
				// when it is null.
				comm.close();
				comm = null;
			}
		}
		
		return handler.getRemoteInstance();
	}

	private void addStoppedInstance() {
		
		EnterpriseInstance remoteInstance = new EnterpriseInstance(level);
		remoteInstance.setId(xplgNode.getId());
		remoteInstance.updateSourceId(sourceId, true);
		remoteInstance.setName(xplgNode.getName());
		remoteInstance.setHost(xplgNode.getHost());
		remoteInstance.setState(2);
		remoteInstance.setXplgNodeId(xplgNode.getId());
		
		currentInstance.addRemoteInstance(remoteInstance);
		
	}


	@Override
	public void stop() {
		// The local copy means a concurrent finally block in getRemoteEnterpriseInstance that
		// nulls the field cannot cause a null dereference here.
		ZalmeRioClientCommunication comm = this.comm;
		if(comm != null){
			comm.close();
			this.comm = null;
		}
	}

	@Override
	public void dispose() {
		stop();
	}


	public EnterpriseInstance getCurrentInstance() {
		return currentInstance;
	}


	public void setCurrentInstance(EnterpriseInstance currentInstance) {
		this.currentInstance = currentInstance;
	}


	public XplgNode getXplgNode() {
		return xplgNode;
	}


	public void setXplgNode(XplgNode xplgNode) {
		this.xplgNode = xplgNode;
	}


	public boolean isCancel() {
		return cancel;
	}


	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	
}
