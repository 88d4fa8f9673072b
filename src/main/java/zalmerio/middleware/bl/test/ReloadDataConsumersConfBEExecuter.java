/*
 * Reloads data consumer configuration on this node and then sends a reload message to the cluster.
 * The includeStyles flag given to the constructor goes both into the local reload request and into
 * the producer handler that builds the cluster message. Both reloads therefore use the same
 * setting, and the executer returns true once the message is sent.
 */
package zalmerio.middleware.bl.test;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.data.consumers.DataConsumerUtil;
import zalmerio.eye.data.consumers.requests.DataConsumerReloadRequest;
import zalmerio.eye.messaging.producers.data.UpdateDataConsumerConfProducerHandler;
import zalmerio.eye.util.cluster.com.ClusterMessagingManager;
import zalmerio.middleware.bl.commons.core.BEExecuter;

public class ReloadDataConsumersConfBEExecuter extends BEExecuter
{
	private boolean includeStyles ;
	
	public ReloadDataConsumersConfBEExecuter(boolean includeStyles)
	{
		this.includeStyles = includeStyles ;
	}
	
	@Override
	protected Object executeProcess() throws Exception
	{
		DataConsumerReloadRequest dataConsumerReloadRequest = new DataConsumerReloadRequest(includeStyles) ;
		DataConsumerUtil.reloadDataConsumers(dataConsumerReloadRequest);
		
		UpdateDataConsumerConfProducerHandler producerHandler = new UpdateDataConsumerConfProducerHandler(includeStyles) ;
		ZalmeRioMessage messageRequest = producerHandler.getMessageRequest();
		
		ClusterMessagingManager.getInstance().sendMessage(messageRequest) ;
		
		return true;
	}

}
