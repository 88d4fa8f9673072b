/*
 * Base class for knowledge adapters, holding the shared data and request they work on plus the
 * type of the factory that created them.
 */
package zalmerio.eye.knowledge;

public abstract class KnowledgeAdapter {

	protected KnowledgeSharedData sharedData;
	protected KnowledgeRequest request;

	protected String factoryType = null;

	/**
	 * Copies the factory's type, which is an empty string when the factory has no info. A null
	 * factory leaves the current type unchanged.
	 */
	public void initWithFactory(KnowledgeAdapterFactory factory) {
		if (factory != null) {
			this.setFactoryType(factory.getType());
		}
	}

	public void init(KnowledgeSharedData sharedData, KnowledgeRequest request) {
		setSharedData(sharedData);
		setRequest(request);
	}

	public void dispose() {

	}

	public KnowledgeRequest getRequest() {
		return request;
	}

	public void setRequest(KnowledgeRequest request) {
		this.request = request;
	}

	public KnowledgeSharedData getSharedData() {
		return sharedData;
	}

	public void setSharedData(KnowledgeSharedData sharedData) {
		this.sharedData = sharedData;
	}

	public String getFactoryType() {
		return factoryType;
	}

	public void setFactoryType(String factoryType) {
		this.factoryType = factoryType;
	}

}
