/*
 * Rewrites a filter collection by copying its filters onto other column indexes, driven by an XML
 * template. setConfiguration stores the template's FilterCollection element and an lbm id, and
 * getConfiguration writes both back. updateFilter copies the template, inserts a re-indexed clone
 * of each matching input filter before every FilterReplace placeholder, and parses the copy into a
 * new collection. Date filters can also have their bounds shifted by a per-placeholder millisecond
 * offset.
 */
package zalmerio.eye.reports.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.SimpleFilterIndexing;
import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.util.XMLUtil;

public class FilterConverterCollection {
	
	public static final String FILTER_CONVERTER_COLLECTION_TAG = "FilterConverterCollection";
	
	public static final String FILTER_REPLACE_TAG = "FilterReplace";
	
	public static final String FROM_INDEX_ATT = "FromIndex";
	
	public static final String TO_INDEX_ATT = "ToIndex";
	
	public static final String LBM_ID_ATT = "lbmId";
	
	protected Element filterColElem;
	
	protected String lbmId;
	
	/**
	 * Reads the lbmId attribute, null if absent, and the FilterCollection element under elem; if
	 * that lookup yields null, updateFilter later returns its input unchanged.
	 */
	public void setConfiguration(Element elem) {
		
		// lbm id
		setLbmId(XMLUtil.getAttribute(elem, LBM_ID_ATT, null));
		
		// filter collection
		Element e = XMLUtil.getElementByTagName(elem, "FilterCollection");
		
		// Kept as the live element; getConfiguration appends a copy imported into the target document.
		filterColElem = e;
	}
	
	public Element getConfiguration (Document doc) {
		Element e = doc.createElement(FILTER_CONVERTER_COLLECTION_TAG);
		
		// lbm id
		if (lbmId != null) {
			e.setAttribute(LBM_ID_ATT, lbmId);
		}
		
		// filter collection
		if (filterColElem != null) {
			// importNode gives a deep copy owned by doc, so the template can be appended even when
			// it came from another document.
			e.appendChild(doc.importNode(filterColElem, true));
		}
		
		return e;
	}
	
	/**
	 * col must be non-null once a template is configured; without a template the same instance
	 * comes back.
	 */
	public FilterCollection updateFilter (FilterCollection col) { 
		
		if (filterColElem == null) {
			return col;
		}
		
		// Works on a deep copy so inserted filters never pile up in the stored template across
		// calls.
		Element elem = (Element) filterColElem.cloneNode(true);
		
		// Maps each FromIndex to all of its placeholders, so one source column can fan out to
		// several target columns.
		HashMap map = new HashMap();
	
		List list = XMLUtil.getElementsByTagName(elem, FILTER_REPLACE_TAG);
		
		for (int i = 0; i < list.size(); i ++) {
			Element e = (Element) list.get(i);
			
			// Missing attributes read as -1; a FromIndex of -1 is never matched because filters
			// with negative column indexes are skipped below.
			int fromIndex = XMLUtil.getAttribute(e, FROM_INDEX_ATT, -1);
			int toIndex = XMLUtil.getAttribute(e, TO_INDEX_ATT, -1);
			
			
			ArrayList arrList = (ArrayList) map.get(new Integer(fromIndex));
			if (arrList == null) {
				arrList = new ArrayList();
				map.put(new Integer(fromIndex), arrList);
			}

			FilterReplace filterReplace = new FilterReplace(fromIndex, toIndex, e);
			
			arrList.add(filterReplace);
		}
		
		// update filter
		List filterList = col.getFilters();
		
		// Only filters whose column has placeholders produce output; the result is parsed solely
		// from the copied template, so unmatched input filters do not appear in it.
		for (int i = 0; i < filterList.size(); i ++ ) { 
			AbstractFilter filter = (AbstractFilter) filterList.get(i);
			
			int fromIndex = filter.getColIndex();
			
			if (fromIndex < 0) {
				continue;
			}
			
			ArrayList arrList = (ArrayList) map.get(new Integer(fromIndex));
			if (arrList == null) {
				continue;
			} else {
				// clone
				for (int j = 0; j < arrList.size(); j ++) {
					FilterReplace filterReplace = (FilterReplace) arrList.get(j);
					
					// Clones afresh from the input list for each placeholder, so every copy starts
					// from the unmodified filter rather than from the previous, already shifted
					// copy.
					filter = (AbstractFilter) ((AbstractFilter) filterList.get(i)).clone();
					
					if (filterReplace != null) {
						
						filter.setColIndex(filterReplace.toIndex);
						
						if (filter instanceof DateFilter ) {
							// Example: FromIndex 2, ToIndex 5 and diff 3600000 turn a date filter
							// on column 2 starting at 10:00 into one on column 5 starting at
							// 11:00; null bounds stay null.
							long diff = XMLUtil.getAttribute(filterReplace.e, "diff", 0);
							if (diff != 0) {
								// shift min and max dates
								DateFilter dateFilter = (DateFilter) filter;
								
								Date minDate = dateFilter.getMinDate();
								if (minDate != null) {
									dateFilter.setMinDate(new Date(minDate.getTime() + diff));
								}
								
								Date maxDate = dateFilter.getMaxDate();
								if (maxDate != null) {
									dateFilter.setMaxDate(new Date(maxDate.getTime() + diff));
								}
							}
						} 

						// Serialises into the copy's own document so the new element can be
						// inserted beside the placeholder.
						Element newElem = filter.getConfiguration(filterReplace.e.getOwnerDocument());

						// Inserts the rewritten filter's configuration before the FilterReplace
						// placeholder in the copied XML.
						filterReplace.e.getParentNode().insertBefore(newElem, filterReplace.e);
						
					}
				}
			}
			
		}
		
		
		FilterManager fman = new FilterManager ();
		Indexing indexing = SimpleFilterIndexing.DEFAULT_INDEXING;
		
		
		FilterCollection result = new FilterCollection();
		
		// Parses the rewritten copy with default indexing and a fresh FilterManager, producing a
		// new collection rather than changing col.
		result.setConfiguration(elem, indexing, fman);
		
		return result;
	}
	
	class FilterReplace {
		int fromIndex = -1;
		int toIndex = -1;
		Element e;
		
		public FilterReplace (int fromIndex, int toIndex, Element e) {
			this.fromIndex = fromIndex;
			this.toIndex = toIndex;
			this.e = e;
		}
	}
	
	public String getLbmId() {
		return lbmId;
	}
	
	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}
}
