/*
 * Maps a filter name to a class name and creates a new StatisticsFilter by reflection on each
 * call. It falls back to the day-type filter when a name is unmapped or maps to an empty value.
 */
package zalmerio.eye.search.computation.function.statistics.filter;

import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.util.StringUtil;

/**
 * Utility class for the {@link StatisticsFilter}.
 */
public class StatisticsFilterTypes {
    public static Map<String, String> filterClassToFilterName = getFiltersMap();
    public static final String DEFAULT_CLASS_NAME = DateTypeStatisticsFilter.class.getName();

    private static Map<String, String> getFiltersMap() {
        Map<String, String> filterClassToFilterName = new HashMap<String, String>();
        filterClassToFilterName.put("dateType", DEFAULT_CLASS_NAME);
        return filterClassToFilterName;
    }

    public static StatisticsFilter getFilter(String filterName) {
        String className = filterClassToFilterName.get(filterName);
        if (StringUtil.isEmpty(className)) {
            className = DEFAULT_CLASS_NAME;
        }
        StatisticsFilter statisticsFilter = null;
        try {
            // Any Throwable here also yields a DateTypeStatisticsFilter, for example a missing
            // class, a class that is not a StatisticsFilter, or one without a public no-argument
            // constructor.
            statisticsFilter = (StatisticsFilter) Class.forName(className).newInstance();
        } catch (Throwable t) {
            statisticsFilter = new DateTypeStatisticsFilter();
        }
        return statisticsFilter;
    }

}
