/*
 * Builds transaction filters, filter managers and filter collections from DOM elements, and writes
 * them back as elements. Objects are created through ClassResourceManager from the class name in
 * the filterKey attribute. Detailed settings are handled by each object's own setConfiguration and
 * getConfiguration. The builder itself only adds the wrapper element and a filterBuilderKey
 * attribute naming its class, which XMLDataFiltersBuilder reads to choose the builder to
 * instantiate. The descriptor methods wrap a FilterCollection in a FilterDescriptor element that
 * carries its id and name, plus the atomic paradigm id when the first filter is atomic.
 */
package zalmerio.logic.brain.admin.xml.filters;

import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.filters.AtomicDataFilter;
import zalmerio.logic.filters.TransactionFilter;

/**
 * Filter builder is used to generate filter object from XML definitions
 * 
 */
public class XMLDataFilterBuilder {
	public static final String FILTER_DESCRIPTOR_ELE = "FilterDescriptor";
	public static final String FILTER_ELE = "TransactionFilter";
	public static final String FILTER_ID_ATT = "id";
	public static final String FILTER_ATOMIC_PARADIGM_ID_ATT = "atomicParadigmId";
	public static final String FILTER_NAME_ATT = "name";
	public static final String FILTER_DESCRIPTION_ATT = "description";
	public static final String FILTER_TYPE = "type";
	public static final String FILTER_SYSTEM_DATE = "systemDate";
	public static final String FILTER_IS_STATUS_FILTER = "statusFilter";
	public static final String FILTER_IS_DISPLAY_FILTER = "displayFilter";
	public static final String FILTER_CLASS_KEY = "filterKey";

	public static final String FILTER_BUILDER_KEY = "filterBuilderKey";

	public final static String ID_ATT = "id";

	private static Logger log = Logger.getLogger(XMLDataFilterBuilder.class);
	public XMLDataFilterBuilder() {
	}

	public TransactionFilter createFilter(Element elem) {
		return createFilter(elem, null);
	}

	/**
	 * The whole element goes to the filter's setConfiguration together with the indexing, which
	 * may be null, and a null third argument. This builder reads no filter settings itself.
	 */
	public TransactionFilter createFilter(Element elem, Indexing indexing) {
		String filterKey = elem.getAttribute(FILTER_CLASS_KEY);
		TransactionFilter filter = (TransactionFilter) ClassResourceManager.createObject(filterKey);
		filter.setConfiguration(elem, indexing, null);
		return filter;
	}

	public FilterManager createFilterManager(Element elem) {
		return createFilterManager(elem, null);
	}

	public FilterManager createFilterManager(Element elem, Indexing indexing) {
		FilterManager filterMan = new FilterManager();
		filterMan.setConfiguration(elem, indexing);
		
		List list = filterMan.getFilterCollections();
		// After configuration, the first collection becomes the active one. With no collections,
		// the active id stays as the manager left it.
		if(!list.isEmpty()) {
			filterMan.setActiveFilterId(((FilterCollection)list.get(0)).getId());
		}
		
		return filterMan;
	}

	public Element getElementForTransactionFilter(Document doc, FilterCollection fc) {

		// With no document supplied, a new one is built. If that fails, the stack trace is printed
		// and null is returned. The returned element is created by the document but not appended
		// to it, so the caller must place it.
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
		elem.setAttribute(FILTER_CLASS_KEY, fc.getClass().getName());

		if (fc.getId() != null)
			elem.setAttribute(FILTER_ID_ATT, fc.getId());

		// The collection's own configuration becomes the only child, and only when it produced
		// one.
		Element e = fc.getConfiguration(doc);
		if (e != null)
			elem.appendChild(e);
		return elem;
	}

	public Element getElementForFilterManager(Document doc, FilterManager filterMan) {

		if (doc == null) {
			try {
				doc = XMLUtil.buildXml();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (doc == null)
				return null;
		}
		Element elem = filterMan.getConfiguration(doc);
		// The manager builds its own element; this builder adds only its class name so a reader
		// can find the matching builder.
		elem.setAttribute(FILTER_BUILDER_KEY, getClass().getName());
		return elem;
	}

	/************** Filter Descriptor Syntax ************************************
	 * <FilterDescriptor id="" name="" filterBuilderKey="">
	 * 		{FilterConfiguration}
	 * </FilterDescriptor>
	 ********************************************************************************/
	public FilterCollection createTransactionFilterFromDescriptor(Element elem, Indexing indexing) {
		
		// id and name come from the element passed in. XMLDataFiltersBuilder passes the
		// FilterCollection child here, not the FilterDescriptor, and fills indexing with a cloned
		// record mask or null.
		FilterCollection fc = new FilterCollection();
		fc.setId(elem.getAttribute(FILTER_ID_ATT));
		fc.setName(elem.getAttribute(FILTER_NAME_ATT));
		
		/*** Creating filters in the collection ***********************/
		fc.setConfiguration(elem, indexing, null);
		return fc;
	}

	
	public Element getTransactionFilterDescriptor(Document doc, FilterCollection fc) {
		Element elem=null;
		// Only the first filter decides whether atomicParadigmId is written. An empty collection
		// writes no atomicParadigmId.
		Filter filter=fc.getFilters().isEmpty()?null:(Filter)fc.getFilters().get(0);
		try {
			elem=doc.createElement(FILTER_DESCRIPTOR_ELE);
			elem.setAttribute(FILTER_BUILDER_KEY, getClass().getName());
			elem.setAttribute(FILTER_ID_ATT, fc.getId());
			elem.setAttribute(FILTER_NAME_ATT, fc.getName());
			
			
			if(filter instanceof AtomicDataFilter)
			{
				AtomicDataFilter adf=(AtomicDataFilter)filter;
				elem.setAttribute(FILTER_ATOMIC_PARADIGM_ID_ATT, adf.getAtomicParadigmId());
			}
			
			elem.appendChild(fc.getConfiguration(doc));
			
		} catch (Exception e) {
			// A failure is logged, and the partly built element, or null if createElement failed,
			// is still returned.
			log.error("failed to create element from filter collection "+fc.getName(), e);
		}
			
		
		return elem;
	}

}
