/*
 * Turns a ClusterConfigurationWrapper into an "updateClusterConfiguration" request that carries
 * the wrapper's type and any properties it holds. The reply is handed to updateError.
 */
package zalmerio.eye.util.cluster.com.client.producers.data;

import java.util.Properties;

import zalmerio.common.messaging.MessageProducerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;

public class UpdateClusterConfigurationProducerHandler extends MessageProducerHandler {

	protected ClusterConfigurationWrapper clusterConfigurationWrapper;
	
	public UpdateClusterConfigurationProducerHandler(ClusterConfigurationWrapper clusterConfigurationWrapper) {
		this.clusterConfigurationWrapper = clusterConfigurationWrapper;
	}
	
	@Override
	protected ZalmeRioMessage getRequest() {
		// No request is built without both a wrapper and a type; null is returned instead.
		if (clusterConfigurationWrapper == null
				|| clusterConfigurationWrapper.getType() == null) {
			return null;
		}
		
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("updateClusterConfiguration");
		msg.setProperty("type", clusterConfigurationWrapper.getType());
		
		Properties properties = clusterConfigurationWrapper.getProperties();
		// A null or empty property set is skipped, so the message then holds only the type
		// property.
		if (properties != null && properties.size() > 0) {
			msg.addProperties(properties);
		}
		
		return msg;
	}

	@Override
	protected void responseArrived(ZalmeRioMessage response) {
		updateError(response);
	}
}
