package zalmerio.middleware.bl.commons.messaging;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.glassfish.jersey.media.sse.OutboundEvent;
import org.junit.Test;

import jakarta.ws.rs.sse.OutboundSseEvent;
import jakarta.ws.rs.sse.Sse;
import jakarta.ws.rs.sse.SseBroadcaster;
import jakarta.ws.rs.sse.SseEventSink;
import zalmerio.middleware.bl.commons.UserData;

/** Server-sent events: two open streams both receive a broadcast message. */
public class BroadcastBEExecuterTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	/** what the container hands the sse resource: event builders of jersey-media-sse */
	static final Sse SSE = new Sse() {
		public OutboundSseEvent.Builder newEventBuilder() {
			return new OutboundEvent.Builder();
		}

		public SseBroadcaster newBroadcaster() {
			throw new UnsupportedOperationException();
		}
	};

	/** an open stream that keeps what is sent to it */
	static class Stream implements SseEventSink {
		final List<String> data = new CopyOnWriteArrayList<String>();
		final CountDownLatch broadcast = new CountDownLatch(1);

		public boolean isClosed() {
			return false;
		}

		public CompletionStage<?> send(OutboundSseEvent event) {
			data.add(String.valueOf(event.getData()));
			if (String.valueOf(event.getData()).contains("hello-all")) {
				broadcast.countDown();
			}
			return CompletableFuture.completedFuture(null);
		}

		public void close() {
		}
	}

	private static Stream open(String subscriberId) throws Exception {
		Stream stream = new Stream();
		SSEBEExecuter executer = new SSEBEExecuter(stream, SSE);
		executer.setSubscriberId(subscriberId);
		executer.setUserData(new UserData());
		executer.execute();
		return stream;
	}

	@Test
	public void twoStreamsReceiveABroadcast() throws Exception {
		Stream first = open("s1"), second = open("s2");

		BroadcastBEExecuter broadcast = new BroadcastBEExecuter();
		broadcast.setUserData(new UserData());
		broadcast.setBroadcastAll(true);
		broadcast.setMessage("hello-all");
		broadcast.setTopic("t1");
		broadcast.execute();

		assertTrue(first.data.toString(), first.broadcast.await(10, TimeUnit.SECONDS));
		assertTrue(second.data.toString(), second.broadcast.await(10, TimeUnit.SECONDS));
		assertTrue(first.data.get(0), first.data.get(0).contains("\"topic\":\"init\""));
	}
}
