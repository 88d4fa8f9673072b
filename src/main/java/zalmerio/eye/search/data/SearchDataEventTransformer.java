/*
 * Abstract base for serializable event transformers, whose subclasses implement transform to
 * produce an event from the one given.
 */
package zalmerio.eye.search.data;

import java.io.Serializable;

public abstract class SearchDataEventTransformer implements Serializable, Cloneable {
    private static final long serialVersionUID = 2186295467089885199L;

    public SearchDataEventTransformer() {
    }

    /**
     * Object.clone gives a shallow copy.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public abstract SearchDataModelEvent transform(SearchDataModelEvent event);
}
