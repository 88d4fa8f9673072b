package zalmerio.eye.util.pubsub;

import java.io.Serializable;

/**
 * A message handed to the subscribers of a publisher: the message itself, the
 * topic it was published on and the subscriber it is meant for.
 */
public class MessageConsumer implements Serializable {

	private static final long serialVersionUID = 1L;

	protected Object message = null;

	protected String topic = null;

	protected String subscriberId = null;

	public Object getMessage() {
		return message;
	}

	public void setMessage(Object message) {
		this.message = message;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getSubscriberId() {
		return subscriberId;
	}

	public void setSubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
	}

	@Override
	public String toString() {
		return "topic=" + topic + ", subscriberId=" + subscriberId + ", message=" + message;
	}
}
