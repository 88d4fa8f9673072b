/*
 * Describes a limit on a resource type for a consumer type, optionally bound to a host and a
 * runner node, and converts it to and from an XML element. setConfiguration reads the consumer,
 * host and runner node attributes. getConfiguration writes those plus the runtime class name. The
 * limit object and the resource type are not written to the XML. getKey uses the same key format
 * as Resource.
 */
package zalmerio.eye.util.resource;

import java.util.Objects;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class ResourceLimitation implements Cloneable {


	public static final String RESOURCE_LIMITATION_TAG = "ResourceLimitation";
	public static final String CONSUMER_ATT = "consumer";
	public static final String HOST_ATT = "host";
	public static final String RUNNER_NODE_ATT = "runnerNode";
	public static final String CLASS_KEY = "classKey";

	protected String resourceType;
	protected String consumerType;
	protected Object resourceLimit;
	protected String host;
	protected String runnerNode;

	protected static final Logger log = Logger.getLogger(ResourceLimitation.class);

	protected void setConfiguration(Element elem) {
		// A null element is ignored; each attribute is read with null as its default.
		if (elem == null) return;
		setConsumerType(XMLUtil.getAttribute(elem, CONSUMER_ATT, null));
		setHost(XMLUtil.getAttribute(elem, HOST_ATT, null));
		setRunnerNode(XMLUtil.getAttribute(elem, RUNNER_NODE_ATT, null));
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(RESOURCE_LIMITATION_TAG);
		elem.setAttribute(CLASS_KEY, getClass().getName());
		elem.setAttribute(CONSUMER_ATT, consumerType);
		// Null host and runner node are written as empty strings, while consumerType is written as
		// it stands.
		elem.setAttribute(HOST_ATT, host == null ? "" : host);
		elem.setAttribute(RUNNER_NODE_ATT, runnerNode == null ? "" : runnerNode);

		return elem;
	}

	//returns the key built from the resource type and the consumer type
	public String getKey() {
		// Example: type "cpu" with consumer "report" gives "cpu*;*report"; with no type it is just
		// "report".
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

	/**
	 * defines whether the resource limitation should be used
	 *
	 * @return
	 */
	public boolean useResource() {
		// Always true in this base class.
		return true;
	}

	public String getConsumerType() {
		return consumerType;
	}

	public void setConsumerType(String consumerType) {
		this.consumerType = consumerType;
	}

	public Object getResourceLimit() {
		return resourceLimit;
	}

	public void setResourceLimit(Object resourceLimit) {
		this.resourceLimit = resourceLimit;
	}

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getRunnerNode() {
		return runnerNode;
	}

	public void setRunnerNode(String runnerNode) {
		this.runnerNode = runnerNode;
	}

	public Object clone() {
		ResourceLimitation resourceLim = null;
		try {
			// The copy is shallow, so the limit object is shared with the original; null is
			// returned after logging if cloning fails.
			resourceLim = (ResourceLimitation)super.clone();
		} catch (Exception e) {
			log.error("Failed to clone resource limitation " + (getResourceLimit() != null ? getResourceLimit().toString() : ""), e);
		}
		return resourceLim;
	}

	/**
	 * Takes a ResourceLimitation rather than Object, so it is an overload that equals(Object)
	 * callers and hash-based collections do not use. Resource type is compared only through
	 * getKey, and all five comparisons treat two nulls as equal.
	 */
	public boolean equals(ResourceLimitation res) {
		if (res == null) return false;
		return Objects.equals(res.getHost(), this.getHost()) && Objects.equals(res.getKey(), this.getKey()) && Objects.equals(res.getResourceLimit(), this.getResourceLimit()) && Objects.equals(res.getConsumerType(), this.getConsumerType()) &&
				Objects.equals(res.getRunnerNode(), this.getRunnerNode());
	}
}
