/*
 * Filter that rejects every record. Its saved configuration is only a Filter element carrying its
 * class name, reading a configuration changes nothing, and it names no mask types.
 */
package zalmerio.eye.data.filters;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.Indexing;

/**
 * <matchers.org value="hidden"
 *          desc="default none filter that did not accept any record filter"/>
 */
public class DefaultNoneFilter extends AbstractFilter {

    private static final long serialVersionUID = 5894739456068085732L;
    
    public DefaultNoneFilter() {
    }

    /**
     * Passes indexing and column to the base; the no-argument constructor sets neither.
     */
    public DefaultNoneFilter(Indexing _indexing, int colInd) {
        super(_indexing, colInd);
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.data.filters.Filter#getName
     */
    public String getName() {
        return "NoneFilter";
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
        // Rejects every record, including null.
        return false;
    }
    
    /* 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        // Only the type is compared, so any two instances are equal whatever their column or
        // indexing.
        if(obj == null || !(obj instanceof DefaultNoneFilter)) {
            return false;
        }
        return true;
    }
    
    /**
     * Takes only the other filter and ignores masks; any DefaultNoneFilter matches.
     */
    public boolean matchByColumnAttributes(Filter f) {
        if(f == null || !(f instanceof DefaultNoneFilter))
            return false;
        return true;
    }
}
