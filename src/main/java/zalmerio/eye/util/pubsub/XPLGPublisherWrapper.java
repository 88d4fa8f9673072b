package zalmerio.eye.util.pubsub;

/**
 * A publisher together with the key it is registered under in XPLGPublishers.
 */
public class XPLGPublisherWrapper {

	protected XPLGPublisher publisher;
	protected String key;

	public XPLGPublisherWrapper(XPLGPublisher publisher, String key) {
		this.publisher = publisher;
		this.key = key;
	}

	public XPLGPublisher getPublisher() {
		return publisher;
	}

	public String getKey() {
		return key;
	}

	@Override
	public String toString() {
		return key;
	}
}
