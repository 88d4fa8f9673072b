package zalmerio.middleware.util.pubsub;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.sse.OutboundSseEvent;

import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;

import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.pubsub.TopicMessageConsumer;
import zalmerio.middleware.common.ZalmeRioResponse;

/**
 * Forwards each published topic message to one client's SSE event sink as JSON.
 */
public class SSESubscriber implements Flow.Subscriber<TopicMessageConsumer>
{
	
	
	protected SSEInfo sseInfo=null;
	private Flow.Subscription subscription;
	
	public SSESubscriber(SSEInfo sseInfo) {
		this.sseInfo = sseInfo;
	}

	public void onSubscribe(Flow.Subscription subscription) {
		this.subscription = subscription;
		// Only one item is requested up front; onNext asks for each next one.
		subscription.request(1);
		System.out.println("Init");

	}

	public void onNext(TopicMessageConsumer item) {
		System.out.println("Got : " + item);
		System.out.println("next thread " + Thread.currentThread().getName());
		
		try {
		
		
		SSEInfo sseInfo = this.sseInfo;
		// A sink closed by the client cancels the subscription and drops the message rather
		// than sending it to a dead stream; with no sink the message is dropped.
		if(sseInfo==null || sseInfo.eventSink.isClosed()) {
			if(sseInfo!=null) {
				subscription.cancel();
				return;
			}
			sseInfo=null;
		}
			
		
		if (sseInfo != null) {
			Object message  = item.getMessage();
			ZalmeRioResponse r = null;
			// An SSEZalmeRioResponse already carries subscriber and topic, so it is sent as is
			// without rewrapping.
			if(message instanceof SSEZalmeRioResponse) {
				r = (ZalmeRioResponse) message;
			}
			else {
				// wrap anything else into an SSE response carrying subscriber and topic
				SSEZalmeRioResponse res =new SSEZalmeRioResponse(); 
				r = res;
				// A plain ZalmeRioResponse keeps its own status and error fields; only subscriber
				// and topic are added.
				if(message instanceof ZalmeRioResponse) {
					ZalmeRioResponse xr = (ZalmeRioResponse) message;
					r.setSuccess(xr.isSuccess());
					r.setHttpStatusCode(xr.getHttpStatusCode());
					r.setErrorMessage(xr.getErrorMessage());
					r.setResponse(xr.getResponse());
				}
				else {
					// Any other payload is reported as a successful 200 response with the object
					// as body.
					r.setSuccess(true);
					r.setHttpStatusCode(HttpServletResponse.SC_OK);
					r.setResponse(message);
				}
				res.setSubscriberId(item.getSubscriberId());
				res.setTopic(item.getTopic());
			}
			
			String msg = JSONUtil.stringify(r);
			// Every event is named "message", so clients must listen on that event name rather
			// than by topic.
			OutboundSseEvent event = sseInfo.getSse().newEventBuilder().name("message").data(String.class, msg).build();
			CompletionStage<?> send = sseInfo.getEventSink().send(event);
			
			System.out.println("send = " + send);
			
		} 

		}catch (Throwable e) {
			e.printStackTrace();
		}
		// Demand is one item at a time, so without this call no further messages are delivered.
		subscription.request(1);
	}

	public void onError(Throwable t) {
		t.printStackTrace();
	}

	public void onComplete() {
		// Dropping the sink makes any late onNext skip sending.
		this.sseInfo = null;
		System.out.println("Done");
	}

}
