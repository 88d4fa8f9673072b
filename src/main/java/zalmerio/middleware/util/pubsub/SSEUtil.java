/*
 * Routes server-sent-event traffic through publishers looked up by a string key. subscribe builds
 * the publisher for a queue id with the create flag set and attaches an SSESubscriber, which
 * writes each message to the client's event sink. submit looks up a publisher by the same key
 * without the create flag and pushes a TopicMessageConsumer to it. The String and Object overloads
 * first wrap the payload together with a topic and, if given, a subscriber id.
 */
package zalmerio.middleware.util.pubsub;

import zalmerio.eye.util.pubsub.TopicMessageConsumer;
import zalmerio.eye.util.pubsub.XPLGPublisher;

public class SSEUtil
{
	
	public static XPLGPublisher<TopicMessageConsumer> getSSEPublisher(String key)
	{
		return SSEPublisherBuilder
				.create()
				.setKey(key)
				.build();
	}
	
	
	
	public static void subscribe(String queueId,SSEInfo sseInfo) throws Exception 
	{
		subscribe(new SSESubscribeRequest(sseInfo, queueId));
	}
	
	
	
	public static void subscribe(SSESubscribeRequest request) throws Exception 
	{
		SSESubscriber subscribe = new SSESubscriber(request.getSseInfo());
		XPLGPublisher<TopicMessageConsumer> publisher = SSEPublisherBuilder.create()
				.setKey(request.getQueueId())
				.setCreate(true)
				.build();
		 publisher.subscribe(subscribe);
	}
	
	
	public static void submit(String key, TopicMessageConsumer message) throws Exception 
	{
		XPLGPublisher<TopicMessageConsumer> publisher = getSSEPublisher(key);
		
		// When the builder returns null for this key, the message is dropped without an error.
		if(publisher!=null)
		{
			publisher.submit(message);
		}
	}
	
	public static void submit(String key, String message,String topic) throws Exception 
	{
		submit(key, UITopicMessageConsumerBuilder.create().setMessage(message).setTopic(topic).build());
	}
	
	public static void submit(String key, Object message, String subscriberId,String topic) throws Exception 
	{
		submit(key, UITopicMessageConsumerBuilder.create().setSubscriberId(subscriberId).setMessage(message).setTopic(topic).build());
	}
	
	public static void submit(String key, String message,String subscriberId,  String topic) throws Exception 
	{
		submit(key, UITopicMessageConsumerBuilder.create().setSubscriberId(subscriberId).setMessage(message).setTopic(topic).build());
	}



}
