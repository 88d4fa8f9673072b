/*
 * Holds one request for a resource: the consumer type, host, context, the requested value, and
 * three flags that steer how the value is granted. Subclasses give the resource type, and getKey
 * joins it with the consumer type to form the key used for lookups. By default a request may fall
 * back to default limits and forces creation of a resource, but does not ask to allocate all
 * resources.
 */
package zalmerio.eye.util.resource;

public abstract class ResourceRequest {

	protected String consumerType;
	protected String host;
	protected String context;
	
	protected Object resourceValue;
	
	protected boolean useDefault = true;
	protected boolean forceResourceCreation = true;
	protected boolean allocateAllResources = false;
	
	public ResourceRequest() {
	}
	
	public ResourceRequest(String consumerType, String host, String context, Object resourceValue) {
		this.consumerType = consumerType;
		this.host = host;
		this.context = context;
		this.resourceValue = resourceValue;
	}

	/**
	 * Builds the key from the resource type and the consumer type, skipping any null part. For
	 * example, type THREADS and consumer "scan" give "THREADS*;*scan", type alone gives "THREADS",
	 * and both null give an empty string.
	 */
	public String getKey() {
		StringBuffer sb = new StringBuffer();
		if (getResourceType() != null) {
			sb.append(getResourceType());
		}
		if (getConsumerType() != null) {
			// The separator is added only when something comes before it, so a null resource type
			// yields just the consumer type with no leading separator.
			if (sb.length() > 0) {
				sb.append("*;*");
			}
			sb.append(getConsumerType());
		}
		return sb.toString();
	}
	
	public String getConsumerType() {
		return consumerType;
	}

	public void setConsumerType(String consumerType) {
		this.consumerType = consumerType;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}
	
	/**
	 * Supplies the first part of getKey, so every request of one subclass shares that prefix.
	 */
	abstract public String getResourceType();

	public Object getResourceValue() {
		return resourceValue;
	}

	public void setResourceValue(Object resourceValue) {
		this.resourceValue = resourceValue;
	}

	public boolean isUseDefault() {
		return useDefault;
	}

	public void setUseDefault(boolean useDefault) {
		this.useDefault = useDefault;
	}

	public boolean isForceResourceCreation() {
		return forceResourceCreation;
	}

	public void setForceResourceCreation(boolean forceResourceCreation) {
		this.forceResourceCreation = forceResourceCreation;
	}

	public boolean isAllocateAllResources() {
		return allocateAllResources;
	}

	public void setAllocateAllResources(boolean allocateAllResources) {
		this.allocateAllResources = allocateAllResources;
	}
	
	public String toString() {
		return "consumerType = " + consumerType + 
		",host = " + host + 
		", context = " + context + 
		", resourceValue = " + resourceValue +
		", useDefault = " + useDefault +
		", forceResourceCreation = " + forceResourceCreation +
		", allocateAllResources = " + allocateAllResources;
	}
}
