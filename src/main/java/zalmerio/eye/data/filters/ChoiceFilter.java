/*
 * Accepts a record only when its text field in the configured column, trimmed and lowercased
 * unless case-sensitive, equals one of a set of chosen values. The values are held twice:
 * filteredValues keeps them as entered and in order for saving, display and search terms, while
 * filterValHash keys them normalized for lookup. addValue, removeValue, setValues and
 * clearAllValues update both together. setConfiguration reads the column index, the case flag and
 * the value elements, and getConfiguration writes them back. equals and matchByColumnAttributes
 * add a comparison of the normalized key sets to the base checks.
 */
package zalmerio.eye.data.filters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.search.SearchTerm;

/**
 * <matchers.org value="filter,choice"
 *          desc="Choice filter allows user to filter by exact value."/>
 */
public class ChoiceFilter extends AbstractFilter{
	private static final long serialVersionUID = 8891333579556267564L;
	/**
	 * Constant
	 */
	private static final String CHOICE_FILTER_TAG = "ChoiceFilterValue";
	/**
	 * Attribute on each value element that holds one chosen value.
	 */
	private static final String CHOICE_VALUE_ATT = "ChoiceValue";
	private static final String CASE_SENSITIVE_ATT = "caseSensitive";
	
    /**
     * Values in insertion order and original case, duplicates kept.
     */
    ArrayList filteredValues = null;
	/**
	 * Maps each normalized value to itself; only the keys are read.
	 */
	HashMap filterValHash = null;
	/**
	 * False by default, so both stored values and record fields are lowercased before comparison.
	 */
	protected boolean caseSensitive = false;

	public ChoiceFilter() {
		super();
		filteredValues = new ArrayList();
		filterValHash = new HashMap();
	}
	
	/**
	 * @param indexing
	 * @param _index
	 */
	public ChoiceFilter(Indexing indexing, int _index) {
		super(indexing, _index);
		filteredValues = new ArrayList();
		filterValHash = new HashMap();
	}
	
	/**
	 * @see zalmerio.eye.data.filters.Filter#forMaskType()
	 */
	public String[] forMaskType() {
		return new String[] { "choice" };
	}

	/**
	 * @see zalmerio.eye.data.filters.Filter#isRecordAccepted(zalmerio.eye.data.Record)
	 */
	public boolean isRecordAccepted(zalmerio.eye.data.Record _record) {
		if (_record == null)
			return false;
		// Translates the filter's column index into the record's actual field position.
		int index = indexing.getRecordIndex(_record, colInd);
		Object af = _record.getFieldAt(index);
		// Null or non-string fields never match, so a numeric field is always rejected.
		if ((af != null) && (af instanceof String)) {
			String val = (String) af;
			// Only the record's value is trimmed; stored values are kept exactly as given to
			// addValue.
			val = val.trim();
			// Example: case-insensitive, field " Red " becomes "red" and matches a value added as
			// "RED".
			if(!isCaseSensitive()) val = val.toLowerCase();
			if (filterValHash.containsKey(val))
				return true;
			else
				return false;
		}
		return false;
	}

	/**
	 * Looks up the argument as given, with no trimming or lowercasing.
	 */
	public boolean isExsit(String value) {
		return filterValHash.containsKey(value);
	}
	
	public int getValuesCount() {
		return filteredValues.size();
	}

	/**
	 * @see zalmerio.eye.data.filters.Filter#setConfiguration(org.w3c.dom.Element,
	 *      zalmerio.eye.data.Indexing, zalmerio.eye.data.filters.FilterManager)
	 */
	public void setConfiguration(Element elem, Indexing indexing,
			FilterManager _fman) {
		
		setIndexing(indexing);
		NodeList nodeList = elem.getElementsByTagName(CHOICE_FILTER_TAG);
		// The colIndex attribute must hold an integer, or parseInt throws NumberFormatException.
		int index = Integer.parseInt(elem.getAttribute("colIndex"));
		setColIndex(index);
		// case sensitivity must be known before the values are added
		setCaseSensitive(XMLUtil.getAttribute(elem,CASE_SENSITIVE_ATT, false));
		// Each value element becomes one addValue call, in document order.
		for (int i = 0; i < nodeList.getLength(); i++) {
			addValue(((Element) nodeList.item(i)).getAttribute(CHOICE_VALUE_ATT));
		}
	}

	/**
	 * @see zalmerio.eye.data.filters.Filter#getConfiguration(org.w3c.dom.Document)
	 */
	public Element getConfiguration(Document doc) {
		Element e = doc.createElement(FILTER_TAG);
		e.setAttribute(CLASS_ATT, getName());
		e.setAttribute("colIndex", String.valueOf(getColIndex()));
		Element elem = null;
		String pval = null;
		// One element per entered value in original case, so reading the configuration back
		// rebuilds the same list.
		for (int i = 0; i < filteredValues.size(); i++) {
			pval = filteredValues.get(i).toString();
			elem = doc.createElement(CHOICE_FILTER_TAG);
			elem.setAttribute(CHOICE_VALUE_ATT, pval);
			e.appendChild(elem);
		}
		e.setAttribute(CASE_SENSITIVE_ATT, String.valueOf(isCaseSensitive()));
		return e;
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public List getFilteredValues() {
		return filteredValues;
	}

	/**
	 * Example: case-insensitive "Red" is stored in the list as "Red" and in the map under "red".
	 */
	public void addValue(String val) {
		filteredValues.add(val);
		if(!caseSensitive) val = val.toLowerCase();
		filterValHash.put(val, val);
	}

	public void setValues(String[] values) {
		// Null leaves the current values unchanged, while an empty array clears them.
		if (values == null)
			return;
		clearAllValues();
		for (int i = 0; i < values.length; i++)
			addValue(values[i]);
	}
	
	public void clearAllValues() {
		filteredValues.clear();
		filterValHash.clear();
	}

	/**
	 * The list entry must match the exact string; the map key is normalized the same way addValue
	 * does it.
	 */
	public void removeValue(String val) {
		filteredValues.remove(val);
		if(!isCaseSensitive()) val = val.toLowerCase();
		filterValHash.remove(val);
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.data.filters.Filter#getName
	 */
	public String getName() {
		return "ChoiceFilter";
	}
	
	/* 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer stbf = new StringBuffer();
		stbf.append("super "+super.toString());
		stbf.append(" filterValHash "+filterValHash);
		return stbf.toString();
	}
	
	/**
	 * Joins the filtered values as search entries separated by spaces.
	 * Returns an empty string if any value yields an empty entry.
	 */
	public String getFilterEntries() {
		StringBuffer buffer = new StringBuffer();
		List values = getFilteredValues();
		for (int i = 0; i < values.size(); i++) {
			String value = (String) values.get(i);
			// Each value is converted by the inherited updateSearchEntry before joining.
			value = updateSearchEntry(value, 1, 1);
			if (value == null || value.length() == 0)
				return "";
			if (i > 0)
				buffer.append(" ");
			buffer.append(value);
		}
		return buffer.toString();
	}
	
	/**
	 * Builds a search term combining the filtered values; a single value
	 * is returned as its own term.
	 */
	public SearchTerm getFilterEntriesAsSearchTerm() {
		SearchTerm searchTerm = new SearchTerm();
		searchTerm.setChildrenOperator(2);
		SearchTerm tmp = null;
		List values = getFilteredValues();
		String value = null;
		for(Iterator it = values.iterator();it.hasNext();) {
			value = (String)it.next();
			tmp = createSearchTerm(value, 1, 1); 
			// addSearchTerm declares Exception; if it throws, that value is silently left out of
			// the combined term.
			try {
				searchTerm.addSearchTerm(tmp);
			}catch(Exception e) {
				//should not throw exception
			}
		}
		
		// Example: values ["a"] return the term for "a"; ["a","b"] return the parent with two
		// children; no values return the empty parent.
		if(searchTerm.hasChildren() && searchTerm.getChildren().length == 1)
			return searchTerm.getChildren()[0];
		else
			return searchTerm;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}
	
	/* 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if(obj == null || !(obj instanceof ChoiceFilter)) {
			return false;
		}
		// Base equality is checked first, and only then the chosen values.
		if(super.equals(obj)) {
			ChoiceFilter cf = (ChoiceFilter)obj;
			return compareByValues(cf);
		}
		return false;
	}
	
	/* 
	 * @see zalmerio.eye.data.filters.AbstractFilter#matchByColumnAttributes(zalmerio.eye.data.RecordMask, zalmerio.eye.data.filters.Filter, zalmerio.eye.data.RecordMask)
	 */
	public boolean matchByColumnAttributes(RecordMask recMask, Filter f, RecordMask fRecMask) {
		if(f == null || !(f instanceof ChoiceFilter))
			return false;
		if (super.matchByColumnAttributes(recMask, f, fRecMask)) {
			ChoiceFilter cf = (ChoiceFilter) f;
			return compareByValues(cf);
		}
		return false;
	}
	
	protected boolean compareByValues(ChoiceFilter cf) {
		HashMap vs = cf.filterValHash;
		// Covers the same map, or both maps null.
		if (filterValHash == vs)
			return true;
		if (filterValHash != null && vs != null) {
			Set s1 = filterValHash.keySet();
			Set s2 = vs.keySet();
			// Compares normalized keys only, so order, duplicates and original case are ignored:
			// "Red","blue" equals "BLUE","red" when case-insensitive.
			return s1.equals(s2);
		}
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see zalmerio.eye.data.RecordFilter#toDisplayString()
	 */
	public String toDisplayString() {
		StringBuffer buffer = new StringBuffer();
		// Needs at least one value, a set column, and indexing that is a RecordMask to find the
		// column name; otherwise the result is empty.
		if (filteredValues != null && filteredValues.size() > 0 && colInd != -1
				&& indexing instanceof RecordMask) {
			MaskColumn maskColumn = ((RecordMask) indexing)
					.getMaskColumn(colInd);
			if (maskColumn != null) {
				buffer.append(maskColumn.getName());
				buffer.append("=");
				StringBuffer filteredValuesBuffer = new StringBuffer();
				for (Iterator it = filteredValues.iterator(); it.hasNext();) {
					String filteredValue = (String) it.next();
					if (filteredValuesBuffer.length() > 0)
						filteredValuesBuffer
								.append(" OR ");
					filteredValuesBuffer.append(filteredValue);
				}

				// Example: column Color with Red and Blue gives "Color=(Red OR Blue)"; a single
				// value gives "Color=Red".
				if (filteredValues.size() > 1) {
					filteredValuesBuffer.insert(0,"(");
					filteredValuesBuffer.append(")");
				}
				buffer.append(filteredValuesBuffer);
			}
		}
		return buffer.toString();
	}
}
