package zalmerio.middleware.util.pubsub;

import jakarta.ws.rs.sse.Sse;
import jakarta.ws.rs.sse.SseEventSink;

/**
 * One client's server-sent-events channel: the sink events are written to, the Sse that builds
 * them, and the subscriber id of the request that opened the channel. A session keeps one and a
 * new request replaces its sink.
 */
public class SSEInfo
{
	protected SseEventSink eventSink;
	protected Sse sse;
	protected String masterSubscriberId;

	public SSEInfo(SseEventSink eventSink, Sse sse) {
		this.eventSink = eventSink;
		this.sse = sse;
	}

	public SseEventSink getEventSink() {
		return eventSink;
	}

	public void setEventSink(SseEventSink eventSink) {
		this.eventSink = eventSink;
	}

	public Sse getSse() {
		return sse;
	}

	public void setSse(Sse sse) {
		this.sse = sse;
	}

	public String getMasterSubscriberId() {
		return masterSubscriberId;
	}

	public void setMasterSubscriberId(String masterSubscriberId) {
		this.masterSubscriberId = masterSubscriberId;
	}
}
