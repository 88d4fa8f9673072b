/*
 * Size limits for a location: a maximum size with a unit code and a maximum percentage. They are
 * read from and written to XML attributes, and getMaxSizeInBytes converts the limit to bytes.
 */
package com.zalmerio.logcollection.locations;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class LocationInfoConstraints implements Cloneable, Serializable{

	private static final long serialVersionUID = 9052070749035653768L;
	
	public static final String LOCATION_INFO_CONSTRAINTS_TAG = "LocationInfoConstraints";
	
	public static final String MAX_SIZE_ATT = "maxSize";
	public static final String SIZE_TYPE_ATT = "sizeType";
	public static final String MAX_PERCENT_ATT = "maxPercent";

	// size type: 1 - bytes, 2 - kb, 3 - mb, 4 - gb, other - no limit
	protected long maxSize = -1;
	/**
	 * Left at 0 when built directly, but setConfiguration stores -1 when the attribute is missing;
	 * both map to a limit of 0 in getMaxSizeInBytes.
	 */
	protected int sizeType = 0; 
	
	/**
	 * -1 when unset; no code here reads it beyond the getter.
	 */
	protected double maxPercent = -1;
	
	public void setConfiguration(Element elem){
		// read and write limitations
		setMaxSize(XMLUtil.getAttribute(elem, MAX_SIZE_ATT, -1L));
		setSizeType(XMLUtil.getAttribute(elem, SIZE_TYPE_ATT, -1));
		setMaxPercent(XMLUtil.getAttribute(elem, MAX_PERCENT_ATT, -1.0));
	}
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(LOCATION_INFO_CONSTRAINTS_TAG);
		
		// All three attributes are always written, including unset -1 values.
		elem.setAttribute(MAX_SIZE_ATT, String.valueOf(getMaxSize()));
	    elem.setAttribute(SIZE_TYPE_ATT, String.valueOf(getSizeType()));
	    elem.setAttribute(MAX_PERCENT_ATT, String.valueOf(getMaxPercent()));
	    
	    return (elem);
	}
	
	/**
	 * Example: maxSize 5 with sizeType 3 gives 5*1024*1024 = 5242880. sizeType 4 with maxSize 2
	 * gives 2147483648, which fits because the arithmetic is done in long. Any other type returns
	 * 0, and an unset maxSize with type 1 returns -1.
	 */
	public long getMaxSizeInBytes(){
		if (sizeType == 1){
    		return getMaxSize();
    	} else if (sizeType == 2){
    		return getMaxSize() * 1024;
    	} else if (sizeType == 3){
    		return getMaxSize() * 1024 * 1024;
    	} else if (sizeType == 4){
    		return getMaxSize() * 1024 * 1024 * 1024;
    	}
       	
		return 0;
	}
	
	public long getMaxSize() {
		return maxSize;
	}
	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}
	public int getSizeType() {
		return sizeType;
	}
	public void setSizeType(int sizeType) {
		this.sizeType = sizeType;
	}
	public double getMaxPercent() {
		return maxPercent;
	}
	public void setMaxPercent(double maxPercent) {
		this.maxPercent = maxPercent;
	}
}
