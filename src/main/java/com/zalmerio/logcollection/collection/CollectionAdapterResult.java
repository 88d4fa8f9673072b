/*
 * Records the outcome of one adapter run: the adapter id, the collection time, and location info
 * wrappers keyed by wrapper type. A wrapper added for a type already present is merged into the
 * stored one unless override is asked for. setConfiguration and getConfiguration read and write
 * this state as an XML element.
 */
package com.zalmerio.logcollection.collection;

import com.zalmerio.logcollection.locations.LocationInfoWrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class CollectionAdapterResult   {
	public static final String COLLECTION_ADAPTER_RESULT_TAG = "CollectionAdapterResult";
	public static final String ADAPTER_ID_ATT = "adapterId";
	public static final String COLLECTION_TIME_ATT = "collectionTime";
	public static final String LOCATION_INFO_WRAPPERS_TAG = "LocationInfoWrappers";
	
	protected String adapterId;
	protected long collectionTime;
	/**
	 * Maps each wrapper type to its wrapper, so there is at most one wrapper per type.
	 */
	protected HashMap wrappers = new HashMap();
	
	public CollectionAdapterResult() {
		
	}
	public CollectionAdapterResult(long collectionTime) {
		this.collectionTime = collectionTime;
	}
	public void addLocationInfoWrapper(LocationInfoWrapper wrapper) {
		addLocationInfoWrapper(wrapper, false);
	}
	public void addLocationInfoWrapper(LocationInfoWrapper wrapper, boolean override) {
		if (wrapper != null) {
			LocationInfoWrapper w = (LocationInfoWrapper) wrappers.get(wrapper.getType());
			// With override, any stored wrapper of the same type is replaced. Without it, the
			// first wrapper stays and later ones are merged into it. A null wrapper is ignored.
			if (override || w == null) {
				wrappers.put(wrapper.getType(), wrapper);
			} else 
				w.merge(wrapper);
		}
	}
	
	protected void clear() {
		wrappers.clear();
	}
	public void setConfiguration(Element elem) {
		setAdapterId(XMLUtil.getAttribute(elem, ADAPTER_ID_ATT, null));
		// A missing collectionTime attribute gives 0, and a missing adapterId gives null.
		setCollectionTime(XMLUtil.getAttribute(elem, COLLECTION_TIME_ATT, (long)0));
		Element wrappersElem = XMLUtil.getFirstElementByTagName(elem, LOCATION_INFO_WRAPPERS_TAG);
		if (wrappersElem != null) {
			// Searches children of wrappersElem, where getConfiguration writes the wrappers.
			List list = XMLUtil.getChildsElementsByTagName(wrappersElem, "LocationInfoWrapper");
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					Element e = (Element)list.get(i);
					LocationInfoWrapper wrapper = (LocationInfoWrapper) Configurator.createInstance(e);
					if (wrapper != null) {
						wrapper.setConfiguration(e);
						// Goes through the merging add, and the map isn't cleared first, so
						// loading into a result that already holds wrappers merges with them.
						addLocationInfoWrapper(wrapper);
					}
					
				}
			}
			
		}
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(COLLECTION_ADAPTER_RESULT_TAG);
		if (adapterId != null) 
			elem.setAttribute(ADAPTER_ID_ATT, adapterId);
		elem.setAttribute(COLLECTION_TIME_ATT, String.valueOf(getCollectionTime()));
		
		// The LocationInfoWrappers element is always written, and it is empty when there are no
		// wrappers. Its children follow HashMap order, not insertion order.
		Element wrappersElem = doc.createElement(LOCATION_INFO_WRAPPERS_TAG);
		Iterator it = wrappers.values().iterator();
		while (it.hasNext()) {
			LocationInfoWrapper w = (LocationInfoWrapper) it.next();
			Element e = w.getConfiguration(doc);
			if (e != null)
				wrappersElem.appendChild(e);
		}
		elem.appendChild(wrappersElem);

		return elem;
	}
	public String getAdapterId() {
		return adapterId;
	}
	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}
	public HashMap getWrappers() {
		return wrappers;
	}
	public void setWrappers(HashMap wrappers) {
		this.wrappers = wrappers;
	}
	public long getCollectionTime() {
		return collectionTime;
	}
	public void setCollectionTime(long collectionTime) {
		this.collectionTime = collectionTime;
	}

}
