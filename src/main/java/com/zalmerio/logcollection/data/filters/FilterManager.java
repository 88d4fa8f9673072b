/*
 * Holds a tag name for filter configuration. Its configuration setter ignores its input, and its
 * getter returns null.
 */
package com.zalmerio.logcollection.data.filters;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FilterManager {

    public static final String FILTER_MANAGER_TAG = "FilterManager";

    public void setConfiguration(Element filterManagerElement)
    {

    }

    public Element getConfiguration(Document doc)
    {
        return null;
    }


}
