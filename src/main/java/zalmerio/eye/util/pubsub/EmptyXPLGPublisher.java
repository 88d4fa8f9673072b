/*
 * A no-op XPLG publisher: submitted items are dropped, subscribers are never registered or
 * signalled, and closing does nothing.
 */
package zalmerio.eye.util.pubsub;

import java.io.IOException;
import java.util.concurrent.Flow;

public class EmptyXPLGPublisher<T> implements XPLGPublisher<T>{

	@Override
	public void submit(T item) {
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public void subscribe(Flow.Subscriber<? super T> subscriber) {
	}

}
