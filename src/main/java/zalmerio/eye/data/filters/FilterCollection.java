/*
 * Holds an ordered list of filters plus an index from filter name to the filters carrying that
 * name, and combines them into one decision: every filter must accept when byAll is set, otherwise
 * at least one must. It can also run the filters one after another over a list, and it turns their
 * terms into a query string or a SearchTerm tree. setConfiguration and getConfiguration read and
 * write the same XML shape: attributes, repository info, Filter children, ComputationDef units
 * keyed by type, and the last risk update value. addFilter, removeFilter, clearAllFromName and
 * clearFilters keep the list and the name index in step, but edits made directly to the list
 * returned by getFilters bypass the index.
 */
package zalmerio.eye.data.filters;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.RecordFilter;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.repository.RepositoryInfo;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.search.SearchTerm;

public class FilterCollection implements Serializable, Cloneable {

    /**
     * Orders collections by name, ignoring case, and puts a null collection or a null name after
     * non-null ones; for example "beta" against "Alpha" compares "beta" with "alpha", gives a
     * positive result, and so sorts Alpha first.
     */
    public static final Comparator nameComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            FilterCollection fc1 = (FilterCollection) o1;
            FilterCollection fc2 = (FilterCollection) o2;
            if (fc1 == fc2) {
                return 0;
            } else if (fc1 == null) {
                return 1;
            } else if (fc2 == null) {
                return -1;
            }

            String name1 = fc1.getName();
            String name2 = fc2.getName();

            // This is a reference test, true only for the same String instance or two nulls; equal
            // but distinct strings fall through to compareTo, which also returns 0 for them.
            if (name1 == name2) {
                return 0;
            } else if (name1 == null) {
                return 1;
            } else {
                return name1.toLowerCase().compareTo(name2.toLowerCase());
            }
        }
    };

    protected transient Logger log = Logger.getLogger(this.getClass());

    private static final long serialVersionUID = 787233683467110463L;

    /**
     * Evaluation order for the accept methods and chaining order for filter() follow this list,
     * which keeps the order filters were added in.
     */
    LinkedList filters = null;
    /**
     * Maps each filter name to a LinkedList of the filters added under that name; every filter in
     * the list above also sits in its name's bucket.
     */
    HashMap nameToFilter = null;

    public static final String BY_ALL_ATT = "byAll";
    public static final String ID_ATT = "id";
    public static final String NAME_ATT = "name";
    public static final String DESC_ATT = "description";
    public static final String USE_INDEXING_ATT = "useIndexing";
    public static final String LAST_RISK_UPDATE_ATT = "lastRiskUpdate";
    public static final String FILTER_COLLECTION_TAG = "FilterCollection";

    protected String name = "";
    protected String description = "";
    protected String id = null;
    /**
     * True means all filters must accept a record; false means one accepting filter is enough.
     */
    protected boolean byAll = true;
    /**
     * When set, getConfiguration returns null, so the collection is never written out.
     */
    protected boolean transientFilter = false;
    protected boolean useIndexing = true;
    protected RepositoryInfo repositoryInfo;
    /**
     * Keyed by the unit's type, so a later unit of the same type replaces the earlier one.
     */
    protected HashMap defUnits = new HashMap();

    /**
     * -1 marks an unset value and is also the default read from XML when the attribute is missing.
     */
    protected long lastRiskUpdate = -1;
    protected boolean searchEngineResultsOnly = false;

    public FilterCollection() {
        filters = new LinkedList();
        nameToFilter = new HashMap();
    }

    public void setName(String _name) {
        name = _name;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String _description) {
        description = _description;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public void setId(String _id) {
        id = _id;
    }

    public boolean isTransientFilter() {
        return transientFilter;
    }

    public void setTransientFilter(boolean transientFilter) {
        this.transientFilter = transientFilter;
    }

    /**
     * Swaps in a fresh list and index so that filters from an earlier configuration are gone;
     * description is only overwritten when the attribute is non-empty, and useIndexing is only
     * ever turned off here, never back on.
     */
    public void setConfiguration(Element elem, Indexing indexing, FilterManager fman) {
        filters = new LinkedList();
        nameToFilter = new HashMap();

        // Boolean.valueOf is true only for "true" (case ignored), so any other value, including an
        // absent attribute, selects at-least-one semantics.
        byAll = Boolean.valueOf(elem.getAttribute(BY_ALL_ATT));
        setId(elem.getAttribute(ID_ATT));
        setName(elem.getAttribute(NAME_ATT));
        String desc = elem.getAttribute(DESC_ATT);

        if (desc != null && desc.length() > 0) {
            setDescription(desc);
        }


        String useIndexingStr = elem.getAttribute(USE_INDEXING_ATT);

        if (useIndexingStr != null && useIndexingStr.equals("false")) {
            setUseIndexing(false);
        }

        Element repElement = XMLUtil.getElementByTagName(elem, "RepositoryInfo");
        if (repElement != null) {
            repositoryInfo = new RepositoryInfo();
            repositoryInfo.setConfiguration(repElement);
        }

        // Each Filter child names its class in the "class" attribute; when createFilter returns
        // null for a class that cannot be loaded or is not a Filter, the child is skipped without
        // any error.
        List list = XMLUtil.getChildsElementsByTagName(elem, "Filter");
        String clsname = "";
        Filter filter = null;
        for (int i = 0; i < list.size(); i++) {
            Element e = (Element) list.get(i);
            clsname = e.getAttribute("class");
            filter = createFilter(clsname);
            if (filter != null) {
                filter.setConfiguration(e, indexing, fman);
                addFilter(filter);
            }
        }

        // Cleared first so that units from a previous configuration do not survive the reload.
        defUnits.clear();
        list = XMLUtil.getChildsElementsByTagName(elem, "ComputationDef");
        for (int i = 0; i < list.size(); i++) {
            Element e = (Element) list.get(i);
            FilterComputationDefUnit defUnit = (FilterComputationDefUnit) FilterComputationDefUnit.createInstance(e);
            if (defUnit != null) {
                defUnit.setConfiguration(e);
                setDefUnit(defUnit.getType(), defUnit);
            }
        }

        setLastRiskUpdate(XMLUtil.getAttribute(elem, LAST_RISK_UPDATE_ATT, -1L));
    }

    /**
     * Writes the same layout setConfiguration reads: attributes first, then RepositoryInfo, then
     * the Filter children in list order, then the def units. Any child whose own getConfiguration
     * returns null is left out.
     */
    public Element getConfiguration(Document doc) {

        if (transientFilter) {
            // transient collections are not persisted
            return null;
        }

        Element e = doc.createElement(FILTER_COLLECTION_TAG);
        e.setAttribute(BY_ALL_ATT, String.valueOf(byAll));
        e.setAttribute(ID_ATT, getId());
        e.setAttribute(NAME_ATT, getName());
        e.setAttribute(DESC_ATT, getDescription());
        e.setAttribute(USE_INDEXING_ATT, String.valueOf(isUseIndexing()));

        if (repositoryInfo != null) {
            Element repElement = repositoryInfo.getConfiguration(doc);
            if (repElement != null) {
                e.appendChild(repElement);
            }
        }

        Filter f = null;
        Element filterElement = null;
        for (int i = 0; (filters != null) && (i < filters.size()); i++) {
            f = (Filter) filters.get(i);
            filterElement = f.getConfiguration(doc);
            if (filterElement != null) {
                e.appendChild(filterElement);
            }
        }

        // The units come from HashMap values, so their output order is not the order in which they
        // were set.
        FilterComputationDefUnit[] defs = getDefUnits();
        for (int i = 0; i < defs.length; i++) {
            Element elem = defs[i].getConfiguration(doc);

            if (elem != null) {
                e.appendChild(elem);
            }
        }

        e.setAttribute(LAST_RISK_UPDATE_ATT, String.valueOf(getLastRiskUpdate()));

        return e;
    }

    /**
     * Returns the index's own bucket rather than a copy, so changes made to it alter the index but
     * not the ordered filter list.
     */
    public List getByName(String name) {
        if (name == null || nameToFilter == null) {
            return null;
        }

        Object obj = nameToFilter.get(name);
        if (obj == null) {
            return null;
        } else {
            return (List) obj;
        }
    }

    /**
     * Removes each filter stored under the name from the ordered list, then empties the bucket;
     * the empty bucket stays in the map, so a later getByName returns an empty list rather than
     * null.
     */
    public void clearAllFromName(String name) {
        if (name == null || nameToFilter == null) {
            return;
        }

        Object obj = nameToFilter.get(name);
        if (obj == null) {
            return;
        } else {
            Iterator iter = ((List) obj).iterator();
            while (iter.hasNext()) {
                filters.remove(iter.next());
            }
            ((List) obj).clear();
            return;
        }
    }

    /**
     * An equal filter already present is removed from both structures before being appended, so
     * re-adding moves it to the end instead of duplicating it; for example [a, b] with the same
     * name becomes [b, a] after adding a again. The bucket key is the filter's name at the time of
     * the call.
     */
    public void addFilter(Filter filter) {
        if (filter == null) {
            return;
        }

        Object obj = nameToFilter.get(filter.getName());
        if (obj != null) {
            filters.remove(filter);
            ((List) nameToFilter.get(filter.getName())).remove(filter);
        } else {
            nameToFilter.put(filter.getName(), new LinkedList());
        }

        filters.add(filter);
        ((List) nameToFilter.get(filter.getName())).add(filter);
    }

    /**
     * Looks the filter up by its current name, so nothing is removed when no bucket exists for
     * that name.
     */
    public void removeFilter(Filter filter) {
        if (filter == null || nameToFilter == null || filters == null) {
            return;
        }

        Object obj = nameToFilter.get(filter.getName());
        if (obj != null) {
            filters.remove(filter);
            ((List) nameToFilter.get(filter.getName())).remove(filter);
        }
    }


    /**
     * A null object is rejected and an empty collection accepts everything; entries that are not
     * Filters are skipped, and the scan stops at the first rejection.
     */
    public boolean isAcceptedByAll(Object filterObject) {

        if (filterObject == null) {
            return false;
        }

        if (filters == null || filters.size() == 0) {
            return true;
        }

        Filter filt = null;
        Object obj = null;
        boolean ok = true;

        Iterator iter = filters.iterator();
        while (iter.hasNext()) {
            obj = iter.next();
            if (obj != null && obj instanceof Filter) {
                filt = (Filter) obj;
                ok = ok && filt.accept(filterObject);
            }
            if (!ok) {
                return false;
            }
        }

        return true;
    }

    /**
     * Unlike the all-filters check, an empty list rejects here because the loop never finds an
     * accepting filter; the scan stops at the first acceptance.
     */
    public boolean isAcceptedByAtLeastOne(Object filterObject) {
        if (filterObject == null || filters == null) {
            return false;
        }

        Filter filt = null;
        Object obj = null;
        boolean ok = false;
        int i = filters.size();
        for (int n = 0; n < i; n++) {
            obj = filters.get(n);
            if (obj != null && obj instanceof Filter) {
                filt = (Filter) obj;
            }
            ok = ok || filt.accept(filterObject);

            if (ok) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses between the two checks by byAll, exactly like accept.
     */
    public boolean isRecordAccepted(zalmerio.eye.data.Record rec) {
        if (byAll) {
            return isAcceptedByAll(rec);
        } else {
            return isAcceptedByAtLeastOne(rec);
        }
    }

    public boolean accept(Object obj) {
        if (byAll) {
            return isAcceptedByAll(obj);
        } else {
            return isAcceptedByAtLeastOne(obj);
        }
    }


    /**
     * Each filter receives the previous filter's output, so the result has only the elements every
     * filter kept, computed in list order; with no filters the same list instance comes back.
     */
    public List filter(List list) {
        if (filters == null || filters.size() == 0) {
            return list;
        }

        Filter filt = null;
        Object obj = null;

        Iterator iter = filters.iterator();
        while (iter.hasNext()) {
            obj = iter.next();
            if (obj != null && obj instanceof Filter) {
                filt = (Filter) obj;
                list = filt.filter(list);
            }
        }

        return list;
    }


    public void clearFilters() {
        if (filters != null) {
            filters.clear();
        }
        if (nameToFilter != null) {
            nameToFilter.clear();
        }
    }

    /**
     * Only the filter lists take part, compared element by element; name, id and byAll are
     * ignored.
     */
    public boolean equals(Object obj) {
        boolean eq = false;

        if (obj != null && obj instanceof FilterCollection) {
            FilterCollection manager = (FilterCollection) obj;
            eq = (filters == manager.filters) || (filters != null && filters.equals(manager.filters));
        }

        return eq;
    }

    public boolean compareByColAttributes(FilterCollection fc, RecordMask recMask, RecordMask fRecMask) {
        return compareByColAttributes(fc.filters, recMask, fRecMask);
    }

    /**
     * Pairs filters by position and needs every pair to match through matchByColumnAttributes with
     * the two masks; each entry is cast to AbstractFilter, so the lists must hold only that type.
     */
    public boolean compareByColAttributes(LinkedList filters, RecordMask recMask, RecordMask fRecMask) {
        // if they already match (e.g. both null) no need to compare further
        if (filters == this.filters) return true;
        if (filters == null && this.filters == null) return true;
        if (filters == null || this.filters == null) return false;

        ListIterator e1 = this.filters.listIterator();
        ListIterator e2 = filters.listIterator();
        while (e1.hasNext() && e2.hasNext()) {
            AbstractFilter f1 = (AbstractFilter) e1.next();
            AbstractFilter f2 = (AbstractFilter) e2.next();
            if (!(f1 == null ?
                    f2 == null : f1.matchByColumnAttributes(recMask, f2, fRecMask)))
                return false;
        }
        // True only when both lists ran out at the same time, so lists of different lengths never
        // match.
        return !(e1.hasNext() || e2.hasNext());
    }


    /**
     * super.clone copies fields shallowly, so defUnits, repositoryInfo and the other fields are
     * shared with the original. The filter list and index are rebuilt from cloned filters through
     * addFilter to keep both in step, and any filter whose clone throws is logged and dropped from
     * the copy.
     */
    public Object clone() {
        FilterCollection manager = null;
        try {
            manager = (FilterCollection) super.clone();
        } catch (Exception e) {
            log.error("Failed to clone", e);
            return null;
        }

        if (this.filters != null) {
            manager.filters = new LinkedList();
            manager.nameToFilter = new HashMap();

            if (filters != null) {

                Filter f;
                for (int i = 0; i < filters.size(); i++) {
                    try {
                        f = (Filter) (((RecordFilter) filters.get(i)).clone());
                        manager.addFilter(f);
                    } catch (Exception e) {
                        log.error("Failed to clone child filter", e);
                    }
                }
            }
        }

        manager.setName(getName());
        manager.setId(getId());

        return manager;
    }

    /**
     * Creates the filter by reflection through its no-argument constructor; any failure, including
     * a null name or a class without that constructor, ends in the catch and returns null.
     */
    public Filter createFilter(String name) {
        try {
            String className = name;
            // A bare class name is resolved in this package, so "StringFilter" and
            // "zalmerio.eye.data.filters.StringFilter" load the same class.
            if (className.indexOf(".") == -1) {
                className = "zalmerio.eye.data.filters." + name;
            }

            Object obj = Class.forName(className).newInstance();
            if (obj == null || !(obj instanceof Filter)) {
                return null;
            }
            return (Filter) obj;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Joins each filter's non-empty entries as "+(entry)", separated by spaces; for example
     * entries "a" and "b:c" give "+(a) +(b:c)".
     */
    public String getAllFilterTerms() {
        String result = "";
        Filter filt = null;
        Object obj = null;
        Iterator iter = filters.iterator();
        while (iter.hasNext()) {
            obj = iter.next();
            if (obj != null && obj instanceof Filter) {
                filt = (Filter) obj;

                String entry = filt.getFilterEntries();
                if (entry.length() > 0) {
                    result += ((result.length() > 0) ? " " : "") + "+(" + entry + ")";
                }
            }
        }
        return result;
    }

    /**
     * Returns null when indexing is off; a child term whose addSearchTerm throws is left out
     * without a message.
     */
    public SearchTerm getAllFilterTermsAsSearchTerms() {
        Filter filt = null;
        Object obj = null;

        if (!isUseIndexing()) {
            return null;
        }

        SearchTerm searchTerm = new SearchTerm();
        searchTerm.setChildrenOperator(1);

        Iterator it = filters.iterator();

        // Set before the term is added, so it records that a date filter supplied a term.
        boolean hasDateFilter = false;

        while (it.hasNext()) {
            obj = it.next();
            if (obj != null && obj instanceof Filter) {
                filt = (Filter) obj;
                SearchTerm tmp = filt.getFilterEntriesAsSearchTerm();
                if (tmp != null) {
                    if (filt instanceof DateFilter) {
                        hasDateFilter = true;
                    }
                    try {
                        searchTerm.addSearchTerm(tmp);
                    } catch (Exception e) {
                    }
                }
            }
        }

        if ((searchTerm.getChildren() == null || searchTerm.getChildren().length == 0) ||
           (searchTerm.getChildren().length == 1 && hasDateFilter)) {

            // only a date filter or no filter at all: no additional
            // limitations, so no search term is returned
            return null;
        }

        // normalize to get a flatter search tree
        searchTerm.normalize();

        // remove unneeded first level of search tree if there is a single element

        if (searchTerm.getChildren().length == 1) {
            searchTerm = searchTerm.getChildren()[0];
        }

        return searchTerm;
    }

    public boolean isEmpty() {
        return (filters == null || filters.size() <= 0);
    }

    public String toString() {
        StringBuffer stbf = new StringBuffer();
        stbf.append("FilterCollection Name " + getName());
        stbf.append(", Filters " + filters);
        return stbf.toString();
    }

    /**
     * Gives an empty string wherever getAllFilterTermsAsSearchTerms would return null.
     */
    public String getSummary() {
        SearchTerm searchTerm = getAllFilterTermsAsSearchTerms();
        return searchTerm != null ? searchTerm.toString() : "";
    }

    public List getFilters() {
        return filters;
    }

    /**
     * Returns the first non-empty entry that a StringFilter reports for the column, or null when
     * none does; other filter types are ignored.
     */
    public String getFilterValue(int colIndex) {

        Iterator it = filters.iterator();
        String result = "";

        while (it.hasNext()) {
            Object obj = it.next();
            if (obj != null && obj instanceof StringFilter) {

                StringFilter sf = (StringFilter) obj;
                result = sf.getFilterEntriesForColumn(colIndex);

                if (result != null && !result.equals("")) {
                    return result;
                }
            }
        }

        return null;
    }

    public boolean isUseIndexing() {
        return useIndexing;
    }

    public void setUseIndexing(boolean useIndexing) {
        this.useIndexing = useIndexing;
    }

    public boolean haveDefUnits() {
        return defUnits != null && defUnits.size() > 0;
    }

    public RepositoryInfo getRepositoryInfo() {
        return repositoryInfo;
    }

    public void setRepositoryInfo(RepositoryInfo repositoryInfo) {
        this.repositoryInfo = repositoryInfo;
    }

    public FilterComputationDefUnit getDefUnit(String type) {
        return (FilterComputationDefUnit) defUnits.get(type);
    }

    public void setDefUnit(String type, FilterComputationDefUnit defUnit) {
        defUnits.put(type, defUnit);
    }

    /**
     * Stores the given map itself, so later setDefUnit calls write into the caller's map.
     */
    public void setDefUnits(HashMap defUnits) {
        this.defUnits = defUnits;
    }

    /**
     * Clears only the def units; clearFilters empties the filters and the name index.
     */
    public void clear() {
        defUnits.clear();
    }

    /**
     * Returns a new array each call, in HashMap iteration order.
     */
    public FilterComputationDefUnit[] getDefUnits() {
        Collection collection = defUnits.values();
        return (FilterComputationDefUnit[]) collection.toArray(new FilterComputationDefUnit[collection.size()]);
    }

    public HashMap getDefUnitsMap() {
        return defUnits;
    }

    public long getLastRiskUpdate() {
        return lastRiskUpdate;
    }

    public void setLastRiskUpdate(long lastRiskUpdate) {
        this.lastRiskUpdate = lastRiskUpdate;
    }

    /**
     * Passes the flag on to each Filter in the list; entries that are not Filters are skipped.
     */
    public void setIgnoreListFilter(boolean ignoreListFilter) {
        if (filters == null) {
            return;
        }

        Filter filt = null;
        Object obj = null;

        Iterator iter = filters.iterator();
        while (iter.hasNext()) {
            obj = iter.next();
            if (obj != null && obj instanceof Filter) {
                filt = (Filter) obj;
                filt.setIgnoreListFilter(ignoreListFilter);
            }
        }
    }

    public boolean isSearchEngineResultsOnly() {
        return searchEngineResultsOnly;
    }

    public void setSearchEngineResultsOnly(boolean searchEngineResultsOnly) {
        this.searchEngineResultsOnly = searchEngineResultsOnly;
    }
}
