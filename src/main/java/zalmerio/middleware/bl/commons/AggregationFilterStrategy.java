/*
 * Filter strategy that hands its model filters to the base class. Its apply adds nothing to the
 * collection.
 */
package zalmerio.middleware.bl.commons;

import java.util.Collection;
import java.util.List;

import zalmerio.middleware.bl.commons.modelFilters.ModelFilter;

public class AggregationFilterStrategy extends FilterStrategy {

    public AggregationFilterStrategy(List<ModelFilter> filters) {
        super(filters);
    }

    @Override
    public <T> void apply(T model, Collection<T> col) {

    }
}
