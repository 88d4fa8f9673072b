/*
 * Holds the parameters of one SSE subscription: the stream info, the queue id that
 * SSEUtil.subscribe uses as the publisher key, a subscriber id and an add-global flag. Setters
 * return this so calls can be chained.
 */
package zalmerio.middleware.util.pubsub;

public class SSESubscribeRequest {
	
	protected SSEInfo sseInfo = null;
	protected String queueId=null;
	protected String subscriberId=null;
	protected boolean addGlobal=false;
	
	
	/**
	 * Every field stays null, or false for addGlobal, until a setter or another constructor sets
	 * it.
	 */
	public SSESubscribeRequest() {
		
	}
	
	
	public SSESubscribeRequest(SSEInfo sseInfo) {
		this.sseInfo = sseInfo;
	}
	
	
	/**
	 * The queue id decides which keyed publisher this subscription is attached to.
	 */
	public SSESubscribeRequest(SSEInfo sseInfo, String queueId) {
		this.sseInfo = sseInfo;
		this.queueId = queueId;	
	}


	public SSEInfo getSseInfo() {
		return sseInfo;
	}


	public SSESubscribeRequest setSseInfo(SSEInfo sseInfo) {
		this.sseInfo = sseInfo;
		return this;
	}


	public String getQueueId() {
		return queueId;
	}


	public SSESubscribeRequest setQueueId(String queueId) {
		this.queueId = queueId;
		return this;
	}


	public String getSubscriberId() {
		return subscriberId;
	}


	public SSESubscribeRequest setSubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
		return this;
	}


	public boolean isAddGlobal() {
		return addGlobal;
	}


	public SSESubscribeRequest setAddGlobal(boolean addGlobal) {
		this.addGlobal = addGlobal;
		return this;
	}
	
	


}
