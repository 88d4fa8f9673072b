/*
 * Abstract base for location sets that are read from and written to DOM elements; the base writer
 * emits a Locations element naming the concrete class.
 */
package com.zalmerio.logcollection.data;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class Locations {

    public static final String LOCATIONS_TAG = "Locations";

    public abstract void setConfiguration(Element locationsElement);

    public Element getConfiguration(Document doc)
    {
        Element locationsElemnt = doc.createElement(LOCATIONS_TAG);
        // getClass() yields the runtime subclass rather than Locations, so the attribute names the
        // concrete implementation.
        locationsElemnt.setAttribute("classKey", this.getClass().getName());
        return locationsElemnt;
    }

    public abstract String getType();
}
