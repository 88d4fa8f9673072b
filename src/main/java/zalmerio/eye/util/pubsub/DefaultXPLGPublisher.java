/*
 * Implements the XPLG publisher by passing submit, close and subscribe straight to a
 * java.util.concurrent SubmissionPublisher made in the constructor, which delivers items to each
 * subscriber asynchronously on its default executor.
 */
package zalmerio.eye.util.pubsub;

import java.io.IOException;
import java.util.concurrent.Flow;
import java.util.concurrent.SubmissionPublisher;

public class DefaultXPLGPublisher<T> implements XPLGPublisher<T>{

	protected SubmissionPublisher<T> publisher = null;

	public DefaultXPLGPublisher() {
		publisher = new SubmissionPublisher<T>();
	}

	@Override
	public void submit(T item) {
		publisher.submit(item);
	}

	@Override
	public void close() throws IOException {
		publisher.close();
	}

	@Override
	public void subscribe(Flow.Subscriber<? super T> subscriber) {
		publisher.subscribe(subscriber);
	}

}
