package zalmerio.middleware.util.pubsub;

import zalmerio.middleware.common.ZalmeRioResponse;

/**
 * A response sent over a server-sent-events channel: the plain response plus the subscriber it is
 * meant for and the topic it was published under.
 */
public class SSEZalmeRioResponse extends ZalmeRioResponse
{
	protected String subscriberId = null;
	protected String topic = null;

	public SSEZalmeRioResponse() {
		super();
	}

	public String getSubscriberId() {
		return subscriberId;
	}

	public void setSubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}
}
