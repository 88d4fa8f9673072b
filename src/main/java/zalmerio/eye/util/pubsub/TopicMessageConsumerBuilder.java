/*
 * Fluent builder that collects a message, topic and subscriber id through chained setters and
 * copies them into a new TopicMessageConsumer on build. build delegates to update, which sends the
 * topic through buildTopic, so a subclass can override buildTopic to derive the topic or update to
 * fill more fields. Values never set reach the consumer as null.
 */
package zalmerio.eye.util.pubsub;

public class TopicMessageConsumerBuilder {

	protected Object message = null;

	protected String topic =  null;

	protected String subscriberId = null;

	public static TopicMessageConsumerBuilder create() {
		return new TopicMessageConsumerBuilder();
	}

	public Object getMessage() {
		return message;
	}

	public TopicMessageConsumerBuilder setMessage(Object message) {
		this.message = message;
		return this;
	}

	public String getTopic() {
		return topic;
	}

	public TopicMessageConsumerBuilder setTopic(String topic) {
		this.topic = topic;
		return this;
	}

	public TopicMessageConsumerBuilder setSubscriberId(String subscriberId) {
		this.subscriberId = subscriberId;
		return this;
	}

	public String getSubscriberId() {
		return subscriberId;
	}

	/**
	 * Each call makes a fresh consumer, so one builder can produce several with the same values.
	 */
	public TopicMessageConsumer build() {
		TopicMessageConsumer result = new TopicMessageConsumer();
		update(result);
		return result;
	}

	protected void update(TopicMessageConsumer message) {
		message.setMessage(getMessage());
		message.setTopic(buildTopic());
		message.setSubscriberId(getSubscriberId());
	}

	/**
	 * Hook for derived topic names; here it returns the stored topic unchanged.
	 */
	protected String buildTopic() {
		return getTopic();
	}

}
