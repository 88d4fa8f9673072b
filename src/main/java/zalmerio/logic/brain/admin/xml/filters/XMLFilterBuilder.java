/*
 * Creates a transaction filter from the class name in filterKey and sets its id. It also writes a
 * filter back as a Filter element carrying that class name, this builder's class name and the id.
 * No other filter settings are read or written.
 */
package zalmerio.logic.brain.admin.xml.filters;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.filters.TransactionFilter;

/**
 * Filter builder is used to generate filter object from XML
 * definitions
 * 
 */
public class XMLFilterBuilder {
	public static final String FILTER_ELE = "Filter";
	public static final String FILTER_CLASS_KEY = "filterKey";
	
	public static final String FILTER_BUILDER_KEY = "filterBuilderKey";
	
	public final static String ID_ATT = "id";

	public XMLFilterBuilder() {	}
	

	public TransactionFilter createFilter(Element elem) {
		String filterKey = elem.getAttribute(FILTER_CLASS_KEY);
		TransactionFilter filter = (TransactionFilter) ClassResourceManager
				.createObject(filterKey);
		if (filter != null) {
			// set parameters of the filter
			String id = elem.getAttribute(ID_ATT);
			// A missing id attribute arrives from DOM as an empty string, and the filter is given
			// that empty id.
			if (id != null)
				filter.setId(id);

		}
		return filter;
	}


    public Element getElementForFilter(Document doc, TransactionFilter filter) {
        
        // With no document, a new one is built, and null is returned if building fails. The
        // element is not appended to the document; the caller must place it.
        if (doc == null) {
            try {
                doc = XMLUtil.buildXml();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (doc == null)
                return null;
        }

        Element elem = doc.createElement(FILTER_ELE);
        elem.setAttribute(FILTER_BUILDER_KEY, getClass().getName());
        elem.setAttribute(FILTER_CLASS_KEY, filter.getClass().getName());

        if (filter.getId() != null)
            elem.setAttribute(ID_ATT, filter.getId());

        return elem;
}
}
