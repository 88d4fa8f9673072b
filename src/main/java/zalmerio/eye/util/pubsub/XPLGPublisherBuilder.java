/*
 * Looks up or creates a shared publisher in the XPLGPublishers registry by key. For a non-empty
 * key, build returns the registered publisher; if none exists and create is set, it makes one with
 * createPublisher and registers it under that key. If there is still none and temp is set, it
 * returns a no-op publisher that is not registered; otherwise it returns null.
 */
package zalmerio.eye.util.pubsub;

import zalmerio.eye.util.StringUtil;

public class XPLGPublisherBuilder<T> {

	protected String key;
	protected boolean create = false;
	protected boolean temp = false;
	public String getKey() {
		return key;
	}
	public XPLGPublisherBuilder<T> setKey(String key) {
		this.key = key;
		return this;
	}

	public boolean isCreate() {
		return create;
	}
	public XPLGPublisherBuilder setCreate(boolean create) {
		this.create = create;
		return this;
	}
	public boolean isTemp() {
		return temp;
	}
	public XPLGPublisherBuilder setTemp(boolean temp) {
		this.temp = temp;
		return this;
	}
	
	public XPLGPublisher<T> build(){
		XPLGPublisher<T> publisher = null;
		String key = getKey();
		if(StringUtil.isNotEmpty(key)) {
			XPLGPublishers publishers = XPLGPublishers.getInstance();
			publisher = publishers.getPublisher(key);
			if(publisher == null && create) {
				publisher = createPublisher();
				if(publisher != null) {
					publishers.addPublisher(key, publisher);
				}
			}
		}
				
		// This fallback also covers an empty key, giving the caller a publisher that silently
		// discards items.
		if(publisher == null && isTemp()) {
			publisher = createEmptyPublisher();
		}
		return publisher;
	}
	
	protected XPLGPublisher<T> createEmptyPublisher(){
		return new EmptyXPLGPublisher<T> ();
	}
	
	protected XPLGPublisher<T> createPublisher(){
		return new DefaultXPLGPublisher<T> ();
	}
	
	
}
