/*
 * Holds a collection policy: a flag for collecting all data plus an optional FilterManager.
 * setConfiguration reads both from a CollectionPolicy element, and getConfiguration writes them
 * back as an element with the flag as an attribute and the filter manager's element as a child.
 */
package com.zalmerio.logcollection.collection;

import com.zalmerio.logcollection.data.filters.FilterManager;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class CollectionPolicy {
	public static final String COLLECTION_POLICY_TAG = "CollectionPolicy";
	public static final String COLLECT_ALL_DATA_ATT = "collectAllData";
	
	protected boolean collectAllData = false;
	protected FilterManager filterMgr;
	
	public void setConfiguration(Element elem) {
		// The flag defaults to false when the attribute is missing.
		setCollectAllData(zalmerio.eye.util.XMLUtil.getAttribute(elem, COLLECT_ALL_DATA_ATT, false));
		
		// Only the first FilterManager child is used. When none is present, filterMgr keeps
		// whatever value it had before.
		List l = XMLUtil.getChildsElementsByTagName(elem, "FilterManager");
		if (l != null && l.size() > 0) {
			filterMgr = new FilterManager();
			filterMgr.setConfiguration((Element)l.get(0));
		}
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(COLLECTION_POLICY_TAG);
		// Written as "true" or "false", which the read side parses back into the flag.
		elem.setAttribute(COLLECT_ALL_DATA_ATT, String.valueOf(isCollectAllData()));
		
		if (filterMgr != null) {
			Element e = filterMgr.getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}
		}
		
		return elem;
	}

	public boolean isCollectAllData() {
		return collectAllData;
	}

	public void setCollectAllData(boolean collectAllData) {
		this.collectAllData = collectAllData;
	}
}
