/*
 * Works out the default date filter for a health view from a configuration. A "custom" time
 * interval takes the first DateFilter of the configured display rule, which the getter returns as
 * a clone. Any other interval is applied to the model, and the model's time filter is then
 * adjusted and returned.
 */
package zalmerio.eye.computation.conf;

import java.util.List;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.health.ui.HealthViewModel;

public class ComputationConfigurationHelper {

    public static DateFilter getDefaultDisplayDateFilter(HealthViewModel model, ComputationConfiguration computationConfiguration) {
        if (computationConfiguration == null) {
            return null;
        }

        DateFilter defaultDisplayDateFilter = null;
        String timeInterval = computationConfiguration.getTimeInterval();
        if (timeInterval.equals("custom")) {
            FilterCollection fc = computationConfiguration.getDefaultDisplayTimeRule();
            List dateFilters = fc.getByName("DateFilter");
            if (dateFilters != null && dateFilters.size() > 0) {
                defaultDisplayDateFilter = (DateFilter) dateFilters.get(0);
            }
        } else {
            // The interval is set on the model first, so the time filter read next reflects it
            // before rounding and the minimum time are set.
            model.setFixedInterval(timeInterval, true);
            defaultDisplayDateFilter = model.getTimeFilter();
            defaultDisplayDateFilter.setRoundMilliseconds(model.getMsToRound());

            defaultDisplayDateFilter.setFloorMaxDate(false);
            defaultDisplayDateFilter.updateMinTime();
        }

        return defaultDisplayDateFilter;
    }
}
