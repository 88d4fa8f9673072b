package com.zalmerio.logcollection.collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

// Base class for source policies that are initialized from XML
public abstract class SourcePolicy implements Cloneable {
	public static final String SOURCE_POLICY_TAG = "SourcePolicy";
	
	/**
	 * Reads nothing at this level.
	 */
	public void setConfiguration(Element elem) {
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(SOURCE_POLICY_TAG);
		// Records the runtime class's fully qualified name, which for a subclass is the subclass
		// name rather than SourcePolicy.
		elem.setAttribute("classKey", this.getClass().getName());
		return elem;
	}

	/**
	 * Widens the protected Object.clone to public; the copy is shallow, so fields holding objects
	 * are shared with the original.
	 */
	public Object clone() throws CloneNotSupportedException {		
		return super.clone();
	}	
}
