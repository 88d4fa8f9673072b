/*
 * Base for strategies that decide, item by item, whether to add a model to an output collection.
 * Subclasses implement apply and can use runFilters to combine the filters' verdicts.
 */
package zalmerio.middleware.bl.commons;

import java.util.Collection;
import java.util.List;

import zalmerio.middleware.bl.commons.modelFilters.ModelFilter;

public abstract class FilterStrategy {

    protected List<ModelFilter> filters;

    public FilterStrategy(List<ModelFilter> filters) {
        this.filters = filters;
    }

    public abstract <T> void apply(T model, Collection<T> col);

    /**
     * A null list gives false, but an empty list gives true because the loop never runs. Every
     * filter is called, even after one fails.
     */
    public <T> boolean runFilters(List<ModelFilter> filters, T modelData) {
        boolean result = true;

        if(filters != null) {
            for(ModelFilter filter : filters) {
                result &= filter.filter(modelData);
            }
        } else {
            return false;
        }


        return result;
    }
}
