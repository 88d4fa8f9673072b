/*
 * Filter that accepts every record whatever its content. Its saved configuration is only a Filter
 * element carrying its class name, reading a configuration changes nothing, and it names no mask
 * types.
 */
package zalmerio.eye.data.filters;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.Indexing;

/**
 * <matchers.org value="hidden"
 *          desc="default all filter that accept all record filter"/>
 */
public class DefaultAllFilter extends AbstractFilter {

    private static final long serialVersionUID = -4991870049487526836L;
    
    public static final String ALL_FILTER_ID = "all";
	public static final String ALL_FILTER_NAME = "All Filter";
	
    public DefaultAllFilter() {
        // Marks no column with -1; the two-argument constructor passes the given column to the
        // base instead.
        colInd = -1;
    }

    public DefaultAllFilter(Indexing _indexing, int colInd) {
        super(_indexing, colInd);
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.data.filters.Filter#getName
     */
    public String getName() {
        return "AllFilter";
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.data.filters.Filter#setConfiguration(org.w3c.dom.Element, zalmerio.eye.data.Indexing, zalmerio.eye.data.filters.FilterManager)
     */
    public void setConfiguration(Element elem, Indexing indexing, FilterManager _fman) {
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.data.filters.Filter#getConfiguration(org.w3c.dom.Document)
     */
    public Element getConfiguration(Document doc) {
        Element e = doc.createElement(FILTER_TAG);
        e.setAttribute(CLASS_ATT, getName());
        return e;
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.data.filters.Filter#forMaskType()
     */
    public String[] forMaskType() {
        // Returns null, not an array of mask types.
        return null;
    }

    public boolean isRecordAccepted(zalmerio.eye.data.Record rec) {
        return true;
    }
    
    /* 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        // Only the type is compared, so every instance equals every other regardless of column or
        // indexing.
        if(obj == null || !(obj instanceof DefaultAllFilter)) {
            return false;
        }
        return true;
    }
    
    /**
     * This overload takes only the other filter and ignores masks; any DefaultAllFilter matches.
     */
    public boolean matchByColumnAttributes(Filter f) {
        if(f == null || !(f instanceof DefaultAllFilter))
            return false;
        return true;
    }
}
