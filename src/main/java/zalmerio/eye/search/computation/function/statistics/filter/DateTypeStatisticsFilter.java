/*
 * Decides which earlier statistics to keep by comparing calendar day types. Each day a time range
 * touches is formatted and looked up in a configured environment variables table, and the
 * resulting type strings form a set. filter builds that set for the current data and keeps only
 * earlier entries whose set shares at least one type with it. For example, if the current range
 * maps only to type A, a slot mapping to A and B is kept and a slot mapping only to B is dropped.
 * Table, format, step and cap are read from configuration when an instance is built, but the two
 * enable switches are re-read on every filter call.
 */
package zalmerio.eye.search.computation.function.statistics.filter;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.config.env.ZalmerioEnvironmentManager;
import zalmerio.eye.search.computation.function.statistics.SearchDataStatisticsData;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Filter statistics based on day types.
 */
public class DateTypeStatisticsFilter implements StatisticsFilter {
    protected static Logger log = Logger.getLogger(DateTypeStatisticsFilter.class);

    /**
     * Names the environment variables table that maps formatted days to day types. An empty name
     * or a missing table makes filter return null.
     */
    protected String dateTypesEnvTableName =
            Configuration.getInstance().getPropertiesManager().getProperty(
            "complexQuery.computation.anomaly.statisticsKeys.monitor.filter.datetype.envTableName", "DateTypes");
    /**
     * Pattern that turns a day into its lookup key in that table, so it has to match the keys
     * stored there.
     */
    protected SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
            Configuration.getInstance().getPropertiesManager().getProperty(
                    "complexQuery.computation.anomaly.statisticsKeys.monitor.filter.datetype.dateFormat", "yyyy-MM-dd"));
    /**
     * Step between sampled timestamps in getDayTypes, also passed as the rounding unit to
     * DateUtil.roundDate.
     */
    protected long dayInMillis =
            Configuration.getInstance().getPropertiesManager().getPropertyAsLong(
            "complexQuery.computation.anomaly.statisticsKeys.monitor.filter.datetype.jump", DateUtil.DAY);
    /**
     * Cap on kept slots. The loop in filter stops once the kept list grows past this value, so
     * with 50 up to 51 entries remain.
     */
    protected int maxNumOfSlots = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
            "complexQuery.computation.anomaly.statisticsKeys.monitor.filter.datetype.maxNumOfSlots", 50);

    @Override
    public StatisticsFilterResponse filter(StatisticsFilterRequest statisticsFilterRequest) {
        // Either switch being off, like each missing input below, returns null, meaning no
        // filtering was done. This differs from a response holding null data, which means the
        // statistics are discarded.
        if (
                !Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
                        "complexQuery.computation.anomaly.statisticsKeys.monitor.filter.enabled", true) ||
                !Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
                        "complexQuery.computation.anomaly.statisticsKeys.monitor.filter.datetype.enabled", true)
        ) {
            return null;
        }

        if (statisticsFilterRequest == null) {
            return null;
        }

        SearchDataStatisticsData currentData = statisticsFilterRequest.getCurrentData();
        if (currentData == null) {
            return null;
        }

        SearchDataStatisticsData statisticsData = statisticsFilterRequest.getStatisticsData();
        if (statisticsData == null) {
            return null;
        }

        if (
                StringUtil.isEmpty(dateTypesEnvTableName) ||
                ZalmerioEnvironmentManager.getInstance().getEnvironmentVariablesTable(dateTypesEnvTableName) == null
        ) {
            return null;
        }

        Set<String> currDayTypes = getDayTypes(currentData);

        if (statisticsData.getMultiData() != null) {
            List<SearchDataStatisticsData> innerStatisticsDatasToKeep = new LinkedList<SearchDataStatisticsData>();
            for (SearchDataStatisticsData innerStatisticsData : statisticsData.getMultiData()) {
                Set<String> innerStatisticsDayTypes = getDayTypes(innerStatisticsData);
                // getDayTypes returns a new set on each call, so retainAll alters only this copy
                // and currDayTypes stays intact for the next entry.
                innerStatisticsDayTypes.retainAll(currDayTypes);
                if (!innerStatisticsDayTypes.isEmpty()) {
                    innerStatisticsDatasToKeep.add(innerStatisticsData);
                }
                if (innerStatisticsDatasToKeep.size() > maxNumOfSlots) {
                    log.debug("Limiting statistics slots to " + maxNumOfSlots);
                    break;
                }
            }
            statisticsData.setMultiData(
                    innerStatisticsDatasToKeep.toArray(new SearchDataStatisticsData[0])
            );
        } else {
            Set<String> statisticsDayTypes = getDayTypes(statisticsData);
            statisticsDayTypes.retainAll(currDayTypes);
            if (statisticsDayTypes.isEmpty()) {
                // A single range with no shared day type is dropped entirely: a response is still
                // returned, but its data is null.
                statisticsData = null;
            }
        }

        StatisticsFilterResponse statisticsFilterResponse = new StatisticsFilterResponse();
        statisticsFilterResponse.setStatisticsData(statisticsData);
        return statisticsFilterResponse;
    }

    /**
     * Samples the range every dayInMillis and also at its end, passes each sample to
     * DateUtil.roundDate, and resolves each formatted day through replaceWithEnvVariables in the
     * ${table:day} form. Equal dates and equal types collapse in the hash sets.
     */
    private Set<String> getDayTypes(SearchDataStatisticsData statisticsData) {
        long startTime = statisticsData.getResultStartTime();
        long endTime = statisticsData.getResultEndTime();
        Collection<Date> dates = new HashSet<Date>();
        for (long tmpTimestamp = startTime; tmpTimestamp <= endTime; tmpTimestamp += dayInMillis) {
            Date date = new Date(tmpTimestamp);
            DateUtil.roundDate(date, dayInMillis);
            dates.add(date);
        }
        // The end is added separately because stepping can jump past it: with a one-day step, a
        // start of 10:00 on day 1 and an end of 08:00 on day 2 give only a day-1 sample from the
        // loop. When start is after end nothing is added, so the set is empty and filter drops the
        // entry.
        if (startTime <= endTime) {
            Date endDate = new Date(endTime);
            DateUtil.roundDate(endDate, dayInMillis);
            dates.add(endDate);
        }
        Set<String> dayTypes = new HashSet<String>();
        for (Date date : dates) {
            String day = simpleDateFormat.format(date);
            String dayType = ZalmerioUtil.replaceWithEnvVariables(
                "${" + dateTypesEnvTableName + ":" + day + "}");
            dayTypes.add(dayType);
        }
        return dayTypes;
    }
}
