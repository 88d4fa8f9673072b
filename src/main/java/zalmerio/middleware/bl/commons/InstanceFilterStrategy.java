/*
 * Adds each item it is given to the collection when it passes every filter, or without any check
 * when no filter list was supplied.
 */
package zalmerio.middleware.bl.commons;

import java.util.Collection;
import java.util.List;

import zalmerio.middleware.bl.commons.modelFilters.ModelFilter;

public class InstanceFilterStrategy extends FilterStrategy {
    public InstanceFilterStrategy(List<ModelFilter> filters) {
        super(filters);
    }

    @Override
    public <T> void apply(T model, Collection<T> col) {
        // A null list is handled here because runFilters returns false for null and would drop
        // every item.
        if(filters == null) {
            col.add(model);
        } else {
            if(runFilters(filters, model)) {
                col.add(model);
            }
        }
    }
}
