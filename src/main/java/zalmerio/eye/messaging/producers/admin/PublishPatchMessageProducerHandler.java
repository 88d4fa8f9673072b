/*
 * Builds an "addPatch" request in one of two shapes, chosen by type. Cluster mode is set by the
 * (nodeId, relativePath) constructor and sends the node id and relative path as properties. Remote
 * mode is the default and is kept by the file-based constructors; it attaches the patch file,
 * sends the remote instance as data, and adds the thread count and synchronicity flag as string
 * properties. getRequest builds the outgoing message and responseArrived receives the reply, which
 * is only checked for a cause to print.
 */
package zalmerio.eye.messaging.producers.admin;

import java.io.File;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;
import zalmerio.eye.patch.EnterpriseInstance;

public class PublishPatchMessageProducerHandler extends ZalmerioMessageProducerHandler  {

	public static final String TYPE_CLUSTER = "cluster";
	public static final String TYPE_REMOTE = "remote";
	public static final String TYPE_API = "api";

	protected File patchFile;
	protected EnterpriseInstance remoteInstance;
	/**
	 * -1 is what the one-argument constructor passes, and it goes out as the string "-1".
	 */
	protected int numberOfRemotePublishingThreads =-1;
	protected boolean localPatchSynchronic;
	protected boolean remoteRestart=false;
	protected String type=TYPE_REMOTE;
	protected String nodeId;
	protected String relativePath;

	
	/**
	 * Leaves type as remote with no file, so getRequest attaches whatever patchFile holds at call
	 * time; setPatchFile has to come before it.
	 */
	public PublishPatchMessageProducerHandler(){
		this.patchFile = null;
		

	}
	/**
	 * Delegates with no remote instance; getRequest then leaves sourceId out because
	 * remote mode reads it from remoteInstance.
	 */
	public PublishPatchMessageProducerHandler(File patchFile){
		this(patchFile,null,-1,false);
		
	}
	public PublishPatchMessageProducerHandler(File patchFile, EnterpriseInstance remoteInstance,int numberOfRemotePublishingThreads, boolean localPatchSynchronic){
		this.type=TYPE_REMOTE;
		this.patchFile = patchFile;
		this.remoteInstance= remoteInstance;
		this.numberOfRemotePublishingThreads=numberOfRemotePublishingThreads;
		this.localPatchSynchronic=localPatchSynchronic;
	}

	public PublishPatchMessageProducerHandler(String nodeId, String relativePath){
		this.type=TYPE_CLUSTER;
		this.nodeId= nodeId;
		this.relativePath=relativePath;		
	}

	protected ZalmeRioMessage getRequest(){
		ZalmeRioMessage msg= new ZalmeRioMessage();
		msg.setHandlerKey("addPatch");
		msg.setProperty("type", type);
		// A type other than cluster or remote yields a message carrying only the handler key and
		// type.
		if(type.equals(TYPE_CLUSTER)){
			msg.setProperty("clusterNodeId",nodeId);
			msg.setProperty("relativePath",relativePath);
		}else if(type.equals(TYPE_REMOTE)){
			msg.setAttachedFiles(new File[]{this.patchFile});
			msg.setData(remoteInstance);
			// Numbers and booleans travel as strings, e.g. 4 threads becomes "4" and false becomes
			// "false".
			msg.setProperty("numberOfRemotePublishingThreads",String.valueOf(numberOfRemotePublishingThreads));
			msg.setProperty("localPatchSynchronic",String.valueOf(localPatchSynchronic));
			// A null remoteInstance or a null node id is tolerated, by
			// leaving sourceId out.
			String sourceId = remoteInstance!=null ? remoteInstance.getXplgNodeId() : null;
			if(sourceId!=null){
				msg.setProperty("sourceId",sourceId);
			}
		}
		return msg;
	}

	protected void responseArrived(ZalmeRioMessage response){
		// Only the cause is looked at; a reply without one is silently accepted.
		if(response.getCause()!=null){
			response.getCause().printStackTrace();
		}
	}

	public File getPatchFile() {
		return patchFile;
	}

	public void setPatchFile(File patchFile) {
		this.patchFile = patchFile;
	}	
}
