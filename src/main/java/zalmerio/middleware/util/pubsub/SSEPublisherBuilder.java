/*
 * Fixes the publisher builder to TopicMessageConsumer messages and adds a static create factory,
 * which SSEUtil calls for every publisher lookup.
 */
package zalmerio.middleware.util.pubsub;

import zalmerio.eye.util.pubsub.TopicMessageConsumer;

public class SSEPublisherBuilder extends MiddlewarePublisherBuilder<TopicMessageConsumer>
{
	
	public static SSEPublisherBuilder create()
	{
		return new SSEPublisherBuilder();
	}

}
