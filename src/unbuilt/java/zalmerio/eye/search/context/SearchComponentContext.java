package zalmerio.eye.search.context;

import org.apache.log4j.Logger;

/**
 * base class for search component context
 *
 * search component should extend this object by inheriting it, and adding addtional members
 *
 */
public class SearchComponentContext implements Cloneable {
    /**
     * class logger
     */
    protected Logger log = Logger.getLogger(this.getClass());

    public Object clone() {
        SearchComponentContext result = null;
        try {
            // On failure this logs and returns null, so callers must handle a null clone. The copy
            // is shallow, so subclasses holding mutable members must copy them themselves.
            result = (SearchComponentContext) super.clone();
        } catch (CloneNotSupportedException e) {
            this.log.error("Failed to clone search computation context", e);
        }
        return result;
    }
}
