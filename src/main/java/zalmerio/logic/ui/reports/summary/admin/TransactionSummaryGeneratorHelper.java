/*
 * Static helpers that turn a report's time rule into start and end dates, then choose a frame size
 * and its key from the length of that range.
 */
package zalmerio.logic.ui.reports.summary.admin;

import java.util.Date;
import java.util.List;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;

public class TransactionSummaryGeneratorHelper {

    /**
     * Calls updateMinTime on a clone of the time rule rather than on the report's own collection,
     * and uses only the first DateFilter. An entry stays null when there is no time rule, no
     * DateFilter or no min or max date.
     */
    protected static Date[] getReportRuntimeDates(TransactionSummaryReport report) {
        Date[] results = new Date[2];
        if(report.getTimeRule() != null) {
            FilterCollection col = (FilterCollection)report.getTimeRule().clone();
            List list = col.getByName("DateFilter");
            if(list != null && list.size() > 0) {
                DateFilter filter = (DateFilter)list.get(0);
                filter.updateMinTime();
                Date date = filter.getMinDate();
                if(date != null)
                    results[0] = date;
                date = filter.getMaxDate();
                if(date != null)
                    results[1] = date;
            }
        }
        return results;
    }


    /**
     * Picks the largest unit strictly below the range length: exactly 24 hours gets HOUR_UNIT (24
     * frames), while 25 hours gets DAY_UNIT (2 frames after rounding up). Ranges of one minute or
     * less fall to 1000 ms, and -1 marks a missing date, which AlertSummaryTask treats as nothing
     * to do.
     */
    public static long getDateUnit(Date[] dates) {
        if(dates[0] == null || dates[1] == null)
            return -1;
        long diff = dates[1].getTime() - dates[0].getTime();
        if(diff > TransactionSummaryReport.DAY_UNIT)
            return TransactionSummaryReport.DAY_UNIT;
        if(diff > TransactionSummaryReport.HOUR_UNIT)
            return TransactionSummaryReport.HOUR_UNIT;
        if(diff > TransactionSummaryReport.MINUTE_UNIT)
            return TransactionSummaryReport.MINUTE_UNIT;
        return 1000;
    }


    /**
     * Any other unit, including the 1000 ms one and -1, gets the empty key.
     */
    protected static String getFrameKey(long unit) {
        if(unit == TransactionSummaryReport.DAY_UNIT)
            return "day";
        else if(unit == TransactionSummaryReport.HOUR_UNIT)
            return "hour";
        else if(unit == TransactionSummaryReport.MINUTE_UNIT)
            return "minute";
        else
            return "";
    }
}
