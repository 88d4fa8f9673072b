/*
 * Adds only a fixed serialVersionUID to MessageConsumer, keeping serialized forms compatible
 * across builds.
 */
package zalmerio.eye.util.pubsub;

public class TopicMessageConsumer extends MessageConsumer {

	private static final long serialVersionUID = 7490231941142911651L;

}
