/*
 * Pairs one LocationInfo with a Locations object and an action. setConfiguration has Configurator
 * build the first matching child element of each kind and configures it. getConfiguration writes
 * the fields back as child elements. Subclasses name the type and decide how two wrappers merge.
 */
package com.zalmerio.logcollection.locations;

import com.zalmerio.logcollection.data.Locations;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public abstract class LocationInfoWrapper {
	
	public static final String LOCATION_INFO_WRAPPER_TAG = "LocationInfoWrapper";
	public static final String ACTION_ATT = "action";
	
	protected LocationInfo locationInfo;
	protected Locations locations;
	
	protected String action;
	
	// define location type
	public abstract String getType();
	
	public void setConfiguration(Element elem){
		// action - read, write, delete
		setAction(XMLUtil.getAttribute(elem, ACTION_ATT, null));
		
		// locationInfo
		Element e = XMLUtil.getFirstElementByTagName(elem, LocationInfo.LOCATION_INFO_TAG);
		if (e != null){
			// If the instance can't be created, locationInfo becomes null and any earlier value is
			// lost.
			locationInfo = (LocationInfo)Configurator.createInstance(e);
			if (locationInfo != null){
				locationInfo.setConfiguration(e);
			}
		}
		
		// locations
		e = XMLUtil.getFirstElementByTagName(elem, "Locations");
		if (e != null){
			// Same pattern as locationInfo: creation returns null and replaces any earlier value.
			locations = (Locations)Configurator.createInstance(e);
			if (locations != null){
				locations.setConfiguration(e);
			}
		}
	}
	
	// serialize 
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(LOCATION_INFO_WRAPPER_TAG);

		// Fields are read directly, so subclass getter overrides do not affect what is written.
		if (action != null) elem.setAttribute(ACTION_ATT, action);
		
		// locationInfo
		if (locationInfo != null){
			Element e = locationInfo.getConfiguration(doc);
			if (e != null){
				elem.appendChild(e);
			}
		}

		// locations
		if (locations != null){
			Element e = locations.getConfiguration(doc);
			if (e != null){
				elem.appendChild(e);
			}
		}
		
		return (elem);
	}
	
	/**
	 * Combines another wrapper's content into this one; what is kept depends on the subclass.
	 */
	public abstract void merge(LocationInfoWrapper wrapper);
	
	public LocationInfo getLocationInfo() {
		return locationInfo;
	}

	public void setLocationInfo(LocationInfo locationInfo) {
		this.locationInfo = locationInfo;
	}

	public Locations getLocations() {
		return locations;
	}

	public void setLocations(Locations locations) {
		this.locations = locations;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}	
}
