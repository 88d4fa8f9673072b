/*
 * A filter strategy that marks matching PlainModel items as selected instead of leaving them out.
 */
package zalmerio.middleware.bl.commons;

import java.util.Collection;
import java.util.List;

import zalmerio.middleware.bl.commons.modelFilters.ModelFilter;

public class SelectFilterStrategy extends FilterStrategy {

	public SelectFilterStrategy(List<ModelFilter> filters) {
		super(filters);
	}

	@Override
	public <T> void apply(T model, Collection<T> col) {
		// Non-PlainModel models are never added. Every PlainModel is added, and it is selected
		// only when the inherited filters accept its id.
		if (model instanceof PlainModel) {
			PlainModel plainModel = (PlainModel)model;
			
			if (runFilters(filters, plainModel.getId()))
				plainModel.setSelected(true);
			col.add(model);
		}
	}
}
