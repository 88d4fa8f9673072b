/*
 * Publishes a patch to one remote instance as a task run by a worker pool. run builds the node's
 * URL, checks the connection, and asks the builder to create the remote patch without waiting for
 * it to finish. A failed connection or a false result marks the instance's publishing as failed,
 * and a null instance or node leaves it untouched.
 */
package zalmerio.eye.patch;

import java.io.File;
import java.net.URL;

import org.apache.log4j.Logger;

import zalmerio.eye.cloud.CloudUtil;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

public class RemoteEnterpriseInstancePublisher  implements ResourceConsumer{

	private static final Logger log = Logger.getLogger(RemoteEnterpriseInstancePublisher.class);
	
	// parameters
	protected PatchBuilder patchBuilder;
	protected File patchFile;
	protected EnterpriseInstance currentInstance;
	
	
	public RemoteEnterpriseInstancePublisher(PatchBuilder patchBuilder, File patchFile,
			EnterpriseInstance currentInstance) {
		this.patchBuilder = patchBuilder;
		this.patchFile = patchFile;
		this.currentInstance = currentInstance;
	}
	

	@Override
	public void run(ResourceConsumptionInfo info) throws Exception {
		if(currentInstance != null){
			XplgNode xplgNode = currentInstance.getXplgNode();
			if(xplgNode != null){
				URL url = CloudUtil.createUrl(xplgNode);
				boolean connOK = CloudUtil.checkConnection(url);
				if(connOK){
					boolean wait = false;
					// Any exception from the builder goes up to the pool and does not mark the
					// instance as failed.
					boolean ok = patchBuilder.createRemotePatch(currentInstance, patchFile, wait);
					if(!ok)
						currentInstance.updatePublishingnfo(EnterpriseInstancePublishingInfo.STATUS_FAILED, "Failed to publish patch");
				}
				else{
					currentInstance.updatePublishingnfo(EnterpriseInstancePublishingInfo.STATUS_FAILED, "Failed to connect");
				}
										
			}
		}
	}

	@Override
	public void stop() {
	}

	@Override
	public void dispose() {
	}

}
