/*
 * Combines several filter collections into one filter whose verdict is their OR or AND, optionally
 * inverted. The collections are held only as ids and resolved through a FilterManager each time
 * they are used. setConfiguration reads the XML configuration and getConfiguration writes it, as
 * an operator attribute, a negation attribute and one child tag per collection id. The manager
 * must be set, through the first constructor, setConfiguration or setFman, before records are
 * tested, filtered, cloned or rendered, because those paths look ids up through it. Ids that
 * resolve to no collection are skipped rather than failing.
 */
package zalmerio.eye.data.filters;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.util.search.SearchTerm;

/**
 * Represents a way to filter more than one FilterCollections.
 */
public class MultiFilter implements Filter{
	/**
	 * Unique identifier for serialization
	 */
	private static final long serialVersionUID = -7262791947136426941L;
	
	
	public static final String MULTI_FILTER_NAME = "MultiFilter";
	public static final String FILTER_MULTI_OP_ATT = "MultiLogicalOp";
	public static final String FILTER_COL_TAG = "MultiFilterCollection";
	public static final String FILTER_COL_ID_ATT = "MultiFilterCollectionId";
	public static final String FILTER_IS_NEGATE_ATT = "MultiIsNegate";
	
	/** specifies logical operation between the filters - OR if true, AND if false 	 */
	boolean or = true;
	
	/** list of ids of the filter collections to filter by, resolved through fman */
	ArrayList filtersColId = null;
	/**
	 * Registry that turns the stored ids into collections; collections are not cached here, so
	 * changes in the manager show up on the next evaluation.
	 */
	FilterManager fman = null;	
	/**
	 * When true the combined accept result is inverted, and getFilterEntriesAsSearchTerm produces
	 * no term.
	 */
	boolean negateFilter = false;
	
	String key = null;
	
	
	public MultiFilter (FilterManager _fman){
		filtersColId = new ArrayList();
		fman = _fman;
	}
	
	/**
	 * Leaves the manager null; it must be supplied before any evaluation.
	 */
	public MultiFilter (){
		filtersColId = new ArrayList();
	}
	
	public String[] forMaskType() {
		
		return null;
	}
	
	/**
	 * Appends without a duplicate check, so an id added twice is looked up and evaluated twice.
	 */
	public void addFilteCollection(String filterColId){
		filtersColId.add(filterColId);
	}	
	
	
	public List getFilterCollectionList(){
		return filtersColId;
	}
	
	/**
	 * Replaces the list by reference, so later additions go into the caller's list.
	 */
	public void setFilterCollectionList(ArrayList filtersColId){
		this.filtersColId = filtersColId;
	}	
	
	/**
	 * Resolves ids in order and drops those the manager does not know; yields an empty array,
	 * never null, when the id list or the manager is missing.
	 */
	public FilterCollection[] getFilterCollections(){
		if (filtersColId != null && fman != null){
			ArrayList result = new ArrayList();
			for (int i = 0; i < filtersColId.size(); i++){
				FilterCollection col = fman.getFilterCollectionById((String)filtersColId.get(i));
				if (col != null){
					result.add(col);
				}
			}
			return (FilterCollection[])result.toArray(new FilterCollection[result.size()]);
		}
			
		return new FilterCollection[0];
	}
	
	
	/**
	 * Configures  filter properties using input XML element (tag)
	 * @param elem XML element with filter properties
	 */
	public void setConfiguration (Element elem, Indexing indexing, FilterManager _fman){
		fman = _fman;
		// DOM getAttribute returns an empty string for an absent attribute, and Boolean.valueOf of
		// that is false, so a tag without the operator attribute configures AND; negation likewise
		// needs the exact text "true".
		String isOr = elem.getAttribute(FILTER_MULTI_OP_ATT);
		or = Boolean.valueOf(isOr);
		String isNegateStr = elem.getAttribute(FILTER_IS_NEGATE_ATT);
		negateFilter = (isNegateStr != null && isNegateStr.equals("true"));
		// Ids from the tag are appended to any ids already held, not substituted for them.
		addCollectionsFromTag(elem);
	}
	
	public Element getConfiguration (Document doc){
		
		Element elem = doc.createElement("Filter");
		elem.setAttribute("class", getName());
		elem.setAttribute(FILTER_MULTI_OP_ATT,(String.valueOf(this.or)));
		elem.setAttribute(FILTER_IS_NEGATE_ATT,String.valueOf(negateFilter));
		Element elemCh = null;
		for (int i = 0; i < filtersColId.size(); i++){
			elemCh = createTagForCollection(doc,(String)filtersColId.get(i));
			elem.appendChild(elemCh);
		}		
		return elem;
	}	
	
	protected Element createTagForCollection(Document doc, String colId){
		Element elem = doc.createElement(FILTER_COL_TAG);
		elem.setAttribute(FILTER_COL_ID_ATT,colId);
		return elem;
	}			
	
	protected void  addCollectionsFromTag(Element elem){
		// getElementsByTagName searches all descendants, so collection tags nested at any depth
		// below this element are picked up.
		NodeList list = elem.getElementsByTagName(FILTER_COL_TAG);
		String colId = null;
		for (int t = 0; t < list.getLength(); t++){
			colId = ((Element)list.item(t)).getAttribute(FILTER_COL_ID_ATT);
			addFilteCollection(colId);
		}		
	}	
	
	public boolean isBooleanOpOR(){
		return or;
	}
	
	public boolean isBooleanOpAnd(){
		return !or;
	}	
	
	public void setBooleanOpAsOR(){
		or = true;
	}
	
	public void setBooleanOpAsAND(){
		or = false;
	}	

	/**
	 * Returns string identifying filter name
	 */
	public String getName() {
		return MULTI_FILTER_NAME;
	}	
	
	
	/**
	 * OR starts from false and stops at the first collection that accepts; AND starts from true
	 * and stops at the first that rejects. With no resolvable collections OR gives false and AND
	 * gives true, before negation. Example: AND over A accepting and B rejecting gives false, and
	 * with negation true.
	 */
	public boolean isRecordAccepted (zalmerio.eye.data.Record rec) {

		boolean temp = false;
		if (or){
			for (int i = 0; i < filtersColId.size(); i++){
				FilterCollection col = fman.getFilterCollectionById((String)filtersColId.get(i));
				if (col != null){
					temp = temp || col.isRecordAccepted(rec);
					if (temp){
						break;
					}
				}
			}
		}
		else {
			temp = true;
			for (int i = 0; i < filtersColId.size(); i++){
				FilterCollection col = fman.getFilterCollectionById((String)filtersColId.get(i));
				if (col != null){
					temp = temp && col.isRecordAccepted(rec);
					if (!temp){
						break;
					}
				}
			}			
		}
		
		if (!negateFilter){
			return temp;
		}
		else {
			return !temp;
		}
	}
	
	/**
	 * Same evaluation as isRecordAccepted, delegating to each collection's accept for an arbitrary
	 * object.
	 */
	public boolean accept(Object obj){
		boolean temp = false;
		if (or){
			for (int i = 0; i < filtersColId.size(); i++){
				FilterCollection col = fman.getFilterCollectionById((String)filtersColId.get(i));
				if (col != null){
					temp = temp || col.accept(obj);
					if (temp){
						break;
					}
				}
			}
		}
		else {
			temp = true;
			for (int i = 0; i < filtersColId.size(); i++){
				FilterCollection col = fman.getFilterCollectionById((String)filtersColId.get(i));
				if (col != null){
					temp = temp && col.accept(obj);
					if (!temp){
						break;
					}
				}
			}			
		}
		
		if (!negateFilter){
			return temp;
		}
		else {
			return !temp;
		}		
	}
	
	public Object clone(){
		// The copy gets its own manager holding clones of the referenced collections under the
		// same ids, so editing the copy's collections leaves the original's untouched. Ids whose
		// collection is missing or whose clone is null are left out of the copy.
		FilterManager cloneFman = new FilterManager();
		MultiFilter mf = new MultiFilter (cloneFman);
		for (int i = 0; i < filtersColId.size(); i++){	
			FilterCollection col = fman.getFilterCollectionById((String)filtersColId.get(i), true);
			if (col != null){
				col = (FilterCollection)col.clone();
				if (col != null){
					cloneFman.addFilterCollection(col);
					mf.addFilteCollection((String)filtersColId.get(i));
				}
			}
		}
		
		if (or){
			mf.setBooleanOpAsOR();
		}
		else {
			mf.setBooleanOpAsAND();
		}
		
		mf.setNegateFilter(negateFilter);
		return mf;
	}	
	
	public String getFilterEntries(){
		return "";
	}

	
	public SearchTerm getFilterEntriesAsSearchTerm(){
		// A negated filter is not expressed as a search term; callers receive null.
		if (negateFilter){
			return null;
		}
		
		SearchTerm result = new SearchTerm();
		// children operator: 2 for OR, 1 for AND
		int cop = ((or) ? 2 : 1);
		result.setChildrenOperator(cop);
		for (int i = 0; i < filtersColId.size(); i++){	
			FilterCollection col = fman.getFilterCollectionById((String)filtersColId.get(i));
			if (col != null){
				SearchTerm tmp = col.getAllFilterTermsAsSearchTerms();
				if (tmp != null){
					try {
						// A child that cannot be added is dropped silently.
						result.addSearchTerm(tmp);
					} catch (Exception e) {}
				}
				else if (or){
					// Under OR, leaving out a collection that has no search term would lose the
					// matches it accepts, so the whole term is abandoned; under AND such a
					// collection is simply omitted.
					return null;
				}
			}
		}		
		if (result.getChildren() == null || result.getChildren().length == 0){
			return null;
		}
		
		// A single child is returned unwrapped instead of inside a one-element group.
		if (result.getChildren().length == 1){
			return result.getChildren()[0];
		}
		else {
			return result;
		}
	}
		
	/**
	 * Returns string containing all information about current filter
	 */	
	public String toString(){
		StringBuffer stbf = new StringBuffer();
		stbf.append("appen " + super.toString());
		stbf.append(" getOptype or(true) and(false) " + isBooleanOpOR());
		stbf.append(" number of filters " + filtersColId.size());
		for (int i = 0; i < filtersColId.size(); i++){
			stbf.append(" filter Id "+filtersColId.get(i));
			stbf.append(" filter toString " + fman.getFilterCollectionById((String)filtersColId.get(i)));
		}
		return stbf.toString();
	}

	public FilterManager getFman() {
		return fman;
	}

	public void setFman(FilterManager fman) {
		this.fman = fman;
	}

	public boolean isNegateFilter() {
		return negateFilter;
	}

	public void setNegateFilter(boolean negateFilter) {
		this.negateFilter = negateFilter;
	}
	
	
	public boolean equals(Object obj){
		if (obj != null && obj instanceof MultiFilter){
			MultiFilter mf = (MultiFilter)obj;
			return compareByFilterCollections(mf);
		}
		else {
			return false;
		}
	}
	
	
	public boolean matchByColumnAttributes(Filter f){
		if (f != null && f instanceof MultiFilter){
			MultiFilter mf = (MultiFilter)f;
			return compareByFilterCollections(mf);
		}
		else {
			return false;
		}		
	}
	
	
	private boolean compareByFilterCollections(MultiFilter mf){
		// Filters differ whenever negation or operator differ; the rest compares resolved
		// collections, not ids.
		if (!negateFilter != !mf.negateFilter || or != mf.or){
			return false;
		}
		
		FilterCollection[] fcs1 = this.getFilterCollections();
		FilterCollection[] fcs2 = mf.getFilterCollections();
		
		if (fcs1 == fcs2){
			return true;
		}
		else if (fcs1 == null || fcs2 == null){
			return false;
		}
		else if (fcs1.length != fcs2.length){
			return false;
		}
		
		FilterCollection col;
		// Order is ignored: with equal array lengths, each collection here must equal some
		// collection of the other, so [A,B] matches [B,A].
		for (int i = 0; i < fcs1.length; i++){
			col = fcs1[i];
			if (!filterCollectionFound(col, fcs2)){
				return false;
			}
		}
		
		return true;
	}
	
	
	protected boolean filterCollectionFound(FilterCollection fcol, FilterCollection[] fcs){
		if (fcol == null || fcs == null){
			return false;
		}
		
		for (int i = 0; i < fcs.length; i++){
			if (fcol.equals(fcs[i])){
				return true;
			}
		}
		
		return false;
	}
	
	
	/** applies filter on given list of records */
	public List filter(List list) {
		// Without negation an AND narrows the list by applying every collection in turn to the
		// output of the previous one; OR and negation are decided record by record.
		if (or || negateFilter){
			List result = new ArrayList();
			for (int i = 0; i < list.size(); i++){
				if (isRecordAccepted((zalmerio.eye.data.Record)list.get(i))){
					result.add(list.get(i));
				}
			}
			return result;
		}
		// With AND and no negation, each collection's own filter narrows the output of the
		// previous one; with no resolvable collections the input list itself is returned, not a
		// copy.
		FilterCollection[] filters = getFilterCollections();
		for (int i = 0; i < filters.length; i++){
			list = filters[i].filter(list);
		}
		return list;
	}	

	
	public void setIgnoreListFilter(boolean ignoreListFilter){
		// Reaches only the collections resolvable at this moment; ids added later do not get the
		// flag.
		FilterCollection[] filters = getFilterCollections();
		for (int i = 0; i < filters.length; i++){
			filters[i].setIgnoreListFilter(ignoreListFilter);
		}		
	}
	
	
	/**
	 * True only if every resolved collection reports it, and true when there are none.
	 */
	public boolean isSearchEngineResultsOnly(){
		FilterCollection[] fcs = getFilterCollections();
		for (int i = 0; i < fcs.length; i++){
			if (!fcs[i].isSearchEngineResultsOnly()){
				return false;
			}
		}
		return true;
	}

	
	/**
	 * Fixed at 0, since the combined filter holds no column of its own.
	 */
	public int getColIndex() {
		return 0;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
