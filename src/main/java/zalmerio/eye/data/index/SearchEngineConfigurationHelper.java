/*
 * Chooses the date filter a search view shows by default, either taken from a custom rule or built
 * from a named interval through the search model.
 */
package zalmerio.eye.data.index;

import java.util.List;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.search.SearchModel;

public class SearchEngineConfigurationHelper {

	public static DateFilter getDefaultDisplayDateFilter(SearchModel model, SearchEngineConfiguration searchEngineConfiguration) {
		if(searchEngineConfiguration == null) {
			return null;
		}
		
		DateFilter defaultDisplayDateFilter = null;
		String timeInterval = searchEngineConfiguration.getTimeInterval();
		// timeInterval must not be null here. With "custom", the first DateFilter in the rule is
		// used, or null if there is none.
		if(timeInterval.equals("custom")) {
			FilterCollection fc = searchEngineConfiguration.getDefaultDisplayTimeRule();
			List dateFilters = fc.getByName("DateFilter");
			if(dateFilters != null && dateFilters.size() > 0) {
				defaultDisplayDateFilter = (DateFilter)dateFilters.get(0);
			}
		} else {
			// Changes the model's interval as a side effect; the filter then taken from the model
			// is rounded to the model's millisecond step.
			model.setFixedInterval(timeInterval, true);

			defaultDisplayDateFilter = model.getTimeFilter();

			if(defaultDisplayDateFilter != null) {
				defaultDisplayDateFilter.setRoundMilliseconds(model.getMsToRound());
				defaultDisplayDateFilter.setFloorMaxDate(false);
				defaultDisplayDateFilter.updateMinTime();
			}
		}
	
		return defaultDisplayDateFilter;
	}
}
