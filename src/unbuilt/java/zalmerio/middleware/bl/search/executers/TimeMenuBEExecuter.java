/*
 * Builds the list of fixed time-range menu entries from a configuration property. The property
 * holds groups separated by "|", each group holds items separated by ";", and each item holds four
 * comma-separated fields. Only the first two fields go into a GetTimeParams, and the returned list
 * is flat, with no group boundaries.
 */
package zalmerio.middleware.bl.search.executers;

import java.util.ArrayList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.search.pojo.GetTimeParams;

public class TimeMenuBEExecuter extends BEExecuter
{
    @Override
    protected List<GetTimeParams> executeProcess() throws Exception {
        List<GetTimeParams> getTimeParams = new ArrayList<>();
        String fixedIntervalMenuItemsStr = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.search.ui.fixedIntervalMenuItems", "last15Minutes,Last 15 Minutes,15m,false;last30Minutes,Last 30 Minutes,30m,false;last60Minutes,Last 60 Minutes,60m,false|last3Hours,Last 3 Hours,3h,false;last12Hours,Last 12 Hours,12h,false;last24Hours,Last 24 Hours,24h,true|last7Days,Last 7 Days,7d,true;last14Days,Last 14 Days,14d,true|last1Months,Last 1 Month,1M,true;last3Months,Last 3 Months,3M,true|currentDay,Today,-,true;previousDay,Yesterday,-,true|currentWeek,This Week,-,true;previousWeek,Last Week,-,true|allData,All Time,-,true|custom,Custom,-,true");
        // A blank or whitespace-only property yields an empty list.
        if (fixedIntervalMenuItemsStr != null && fixedIntervalMenuItemsStr.trim().length() > 0) {
            // The "|" is escaped because split takes a regular expression, and a bare "|" would
            // match the empty string and split between every character.
            String[] fixedIntervalMenuItemsGroupsArr = fixedIntervalMenuItemsStr.trim().split("\\|");
            for (int i = 0; i < fixedIntervalMenuItemsGroupsArr.length; i++) {
                String fixedIntervalMenuItemsGroup = fixedIntervalMenuItemsGroupsArr[i];
                String[] fixedIntervalMenuItemsArr = fixedIntervalMenuItemsGroup.trim().split(";");
                for (int j = 0; j < fixedIntervalMenuItemsArr.length; j++) {
                    String menuItemStr = fixedIntervalMenuItemsArr[j];
                    // Example: "last15Minutes,Last 15 Minutes,15m,false" gives four fields, so
                    // GetTimeParams("last15Minutes", "Last 15 Minutes") is added.
                    String[] menuItemArr = menuItemStr.trim().split(",");
                    if (menuItemArr != null && menuItemArr.length == 4) {
                        try {
                            GetTimeParams timeParams = new GetTimeParams(menuItemArr[0], menuItemArr[1]);
                            getTimeParams.add(timeParams);
                        } catch (Exception e) {
                            log.error("Failed to parse: " + menuItemStr, e);
                        }
                    } else {
                        // An item with other than four fields, such as "a,b,c", is logged and left
                        // out.
                        log.error("Failed to parse: " + menuItemStr);
                    }

                }
            }
        }
        return getTimeParams;
    }
}
