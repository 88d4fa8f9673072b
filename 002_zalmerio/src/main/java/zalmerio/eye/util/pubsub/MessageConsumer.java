package zalmerio.eye.util.pubsub;

import java.io.Serializable;

/**
 * A message handed to the subscribers of a publisher: the payload, the topic it was published
 * under and the id of the subscriber it is meant for (null for all).
 */
public class MessageConsumer implements Serializable {

	private static final long serialVersionUID = -4113870917205562014L;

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
		return "topic=" + topic + ";subscriberId=" + subscriberId + ";message=" + message;
	}
}
