/*
 * Extends the data model reference with a long index.
 */
package zalmerio.eye.search.data.impl.overtime;

import zalmerio.eye.search.data.SearchDataModelRef;

public class SearchDataModelOverTimeRef extends SearchDataModelRef {

    private static final long serialVersionUID = 149733280803890602L;

    /**
     * Holds -1 until setIndex assigns a real position.
     */
    protected long index = -1;

    /**
     * @return the index
     */
    public long getIndex() {
        return index;
    }

    /**
     * @param index the index to set
     */
    public void setIndex(long index) {
        this.index = index;
    }
}
