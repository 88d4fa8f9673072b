/*
 * Supplies the fixed time-interval menu for saved searches. The item spec comes from the property
 * savedSearches.fixedIntervalMenuItems, with a built-in default. DateUtil parses that spec into
 * GetTimeParams entries, which are converted into the view list. If parsing throws, the exception
 * is swallowed and an empty list is returned.
 */
package zalmerio.middleware.bl.manager.administration.savedsearches.executers;

import java.util.ArrayList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.util.DateUtil;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.search.pojo.GetTimeParams;

public class SavedSearchTimeMenuViewBEExecuter extends ListViewBEExecuter {

    @Override
    protected List<Object> getListModel() throws Exception {
        List<Object> times = new ArrayList<>();
        PropertyManager propertiesManager = Configuration.getInstance().getPropertiesManager();
        // In the default, items are separated by semicolons and each item has comma-separated
        // fields. For example, "last#last15Minutes,Last 15 Minutes,15m,true" has a kind#key part,
        // a label, a span ("-" for fixed items) and true or false.
        String timeMenuItemsArr = propertiesManager.getProperty("savedSearches.fixedIntervalMenuItems", "last#last15Minutes,Last 15 Minutes,15m,true;last#last30Minutes,Last 30 Minutes,30m,true;last#last60Minutes,Last 60 Minutes,60m,true;last#last3Hours,Last 3 Hours,3h,true;last#last12Hours,Last 12 Hours,12h,true;last#last24Hours,Last 24 Hours,24h,true;last#last7Days,Last 7 Days,7d,true;last#last14Days,Last 14 Days,14d,false;last#last1Months,Last 1 Month,1M,false;last#last3Months,Last 3 Months,3M,false;fixed#currentDay,Today,-,false;fixed#previousDay,Yesterday,-,false;fixed#currentWeek,This Week,-,false;fixed#previousWeek,Previous Week,-,false");
        try {
            List<GetTimeParams> getTimeParams = DateUtil.getGetTimeParams(timeMenuItemsArr);
            times.addAll(getTimeParams);
        } catch (Exception ignore) {

        }

        return convert(times,new Object());
    }
}
