package zalmerio.middleware.util.pubsub;

import zalmerio.eye.util.pubsub.TopicMessageConsumerBuilder;

/**
 * Gives SSEUtil a static create entry point for topic messages.
 */
public class UITopicMessageConsumerBuilder extends TopicMessageConsumerBuilder
{
	
	public static UITopicMessageConsumerBuilder create()
	{
		return new UITopicMessageConsumerBuilder();
	}
}
