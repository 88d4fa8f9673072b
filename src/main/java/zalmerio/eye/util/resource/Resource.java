/*
 * Subclasses supply the resource type, the usability check, updates driven by the manager, and
 * freeing of the opaque value. getKey joins resource type and consumer type, and resourcesEqual
 * compares two resources by value and key. Child resources are added by the queue when it reserves
 * them and removed by the consumer thread, and release hands a resource back to the singleton
 * ResourceManager.
 */
package zalmerio.eye.util.resource;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 *
 * Base resource class. Holds child resources keyed by their id.
 *
 */
public abstract class Resource implements Cloneable {

	protected String id;

	protected String consumerType;

	protected String host;

	protected Object resourceValue;

	protected HashMap childResources = new HashMap();

	protected static Logger log = Logger.getLogger(Resource.class);

	public Resource() {
	}

	/**
	 * Goes through the public setters, so subclass overrides of them apply.
	 */
	public Resource(String consumerType, String host) {
		setConsumerType(consumerType);
		setHost(host);
	}

	/**
	 * Copies only consumer type and host from the request; id and value are left unchanged.
	 */
	public void init(ResourceRequest request) {
		setConsumerType(request.getConsumerType());
		setHost(request.getHost());
	}

	protected abstract void update(ResourceManager manager, ResourceRequest request);
	protected abstract void update(ResourceManager manager, ResourceRequest request, Resource parentResource);

	public abstract String getResourceType();

	public abstract boolean isUsable();

	public abstract void freeResourceValue(Resource parentResource);

	public String getKey() {
		// Example: type "db" with consumer "report" gives "db*;*report", consumer alone gives
		// "report", and neither gives an empty string.
		StringBuffer sb = new StringBuffer();
		if (getResourceType() != null) {
			sb.append(getResourceType());
		}

		if (getConsumerType() != null) {
			if (sb.length() > 0) sb.append("*;*");//a hopefully unique string to connect resource type with consumer type
			sb.append(getConsumerType());
		}
		return sb.toString();
	}

	public synchronized void addChildResource(Resource resource) {
		// Resources without an id are ignored, and a second child with the same id replaces the
		// first.
		if (resource == null || resource.getId() == null) return;
		childResources.put(resource.getId(), resource);
	}

	/**
	 * The parameter is looked up against the ids used as map keys.
	 */
	public synchronized Resource getChildResource(String childId) {
		return (Resource)childResources.get(childId);
	}

	public synchronized Resource removeChildResource(String childId) {
		return (Resource)childResources.remove(childId);
	}

	public Resource[] getAllChildResources() {
		// Builds a new array of the children in map order.
		return (Resource[])childResources.values().toArray(new Resource[childResources.size()]);
	}

	//getters & setters
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getConsumerType() {
		return consumerType;
	}

	public void setConsumerType(String consumerType) {
		this.consumerType = consumerType;
	}

	public Object getResourceValue() {
		return resourceValue;
	}

	public void setResourceValue(Object resourceValue) {
		this.resourceValue = resourceValue;
	}

	public Object clone() {
		Resource result = null;
		try {
			// super.clone is shallow, so the copy shares the child map and the value object with
			// the original; null is returned after logging if cloning fails.
			result = (Resource)super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone resource with key " + getKey(), e);
		}
		return result;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void release() {
		ResourceManager.getInstance().releaseResource(this);
	}

	public static boolean resourcesEqual(Resource r1, Resource r2) {
		// Two nulls count as equal and a single null does not; otherwise both values must be null
		// or equal, and both keys must match.
		if (r1 == null && r2 == null) return true;


		if (r1 != null && r2 != null) {
			Object o1 = r1.getResourceValue();
			Object o2 = r2.getResourceValue();

			String k1 = r1.getKey();
			String k2 = r2.getKey();

			boolean result = false;
			if (o1 == null && o2 == null) result = true;
			else if (o1 != null && o2 != null) result = o1.equals(o2);

			if (result) result = k1.equals(k2);
			return result;
		} else return false;
	}
}
