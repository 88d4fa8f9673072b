/*
 * Publisher contract that joins Flow.Publisher subscription and Closeable release with a submit
 * method for pushing items.
 */
package zalmerio.eye.util.pubsub;

import java.io.Closeable;
import java.util.concurrent.Flow;

public interface XPLGPublisher<T> extends  Flow.Publisher<T>, Closeable{

	public void submit(T item);
}
