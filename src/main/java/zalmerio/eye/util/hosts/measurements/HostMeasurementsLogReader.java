/*
 * Turns a log of host measurement records into lists of alerts keyed by alert id. next() pulls
 * records from a LogBrowsingManager in batches and converts each one to a HostMeasurement.
 * computeAlerts feeds each measurement into an accumulator per duration wrapper, and the
 * computation logic turns those accumulators into problem or totals alerts. Results are grouped
 * into step-aligned time buckets: one alert per key is emitted for each finished bucket and for
 * the last bucket at the end, and the aggregation consumer is invoked before each record and once
 * at the end. The request must be set before setLbm, which positions the log, and init must run
 * before computeAlerts or run.
 */
package zalmerio.eye.util.hosts.measurements;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.aggregate.AbstractLogAggregator;
import zalmerio.eye.data.aggregate.AggregationDataConsumer;
import zalmerio.eye.data.aggregate.AggregationDataQuery;
import zalmerio.eye.data.aggregate.AggregationDataResponse;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationInfo;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationLogic;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementInfo;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementsMultiComputationInfo;

public class HostMeasurementsLogReader
{
    protected static final Logger log = Logger.getLogger(HostMeasurementsLogReader.class);

    /**
     * Maps a measurement type name to the id returned by getLbmId; any other type yields null.
     */
    protected static final HashMap measurementLbmIds = new HashMap();
    static
    {
        measurementLbmIds.put("cpu","hostCpu");
        measurementLbmIds.put("memory","hostMemory");
        measurementLbmIds.put("diskSpace","hostDiskSpace");
    }
    public static String getLbmId(String measurementType)
    {
        return (String)measurementLbmIds.get(measurementType);
    }

    /**
     * Number of rows requested from the log per batch in next().
     */
    protected static final int leapSize = 1000;



    protected HostMeasurementsLogReaderRequest request;
    protected String measurementType;

    protected LogBrowsingManager lbm;

    /**
     * Current batch of log rows, null until the first next() call; that null is what selects
     * getCurrentEntries for the first load and getNextEntries for later ones. currPosition is the
     * index of the next row to read in it.
     */
    protected RecordsMaskTableModel model = null;
    protected int currPosition = 0;
    protected HostMeasurementComputationLogic logic;
    protected HostMeasurementUpdateInfo measurementUpdateInfo;

    /**
     * endTime is copied from the request in init() and is inclusive for computation. maxTime is
     * the highest time passed to invokeConsumer so far, so the consumer is never queried with an
     * earlier time.
     */
    protected long endTime = -1;
    protected long maxTime = -1;

    protected AggregationDataQuery aggDataQuery;
    protected AggregationDataConsumer aggDataConsumer;

    /**
     * Maps an alert id to a LinkedList of HostMeasurementInfo alerts in emission order; rebuilt at
     * the start of computeAlerts and cleared by reset().
     */
    protected HashMap measurementsAlerts = new HashMap();

    public HostMeasurementsLogReader()
    {
    }

    /**
     * The request is set before setLbm because setLbm reads its start reference to position the
     * log. The column mapping is built only when both the value and date indexes are set (not -1);
     * the id index is passed as is, possibly -1. Otherwise measurementUpdateInfo stays null and is
     * handed to update() as null. init() is not called here.
     */
    public HostMeasurementsLogReader(LogBrowsingManager lbm, HostMeasurementsLogReaderRequest request)
    {
        this();
        setRequest(request);
        setLbm(lbm);

        if (request != null && request.getValueColIndex() != -1 && request.getDateColIndex() != -1)
        {
            measurementUpdateInfo = new HostMeasurementUpdateInfo();
            measurementUpdateInfo.setDateColumnIndex(request.getDateColIndex());
            measurementUpdateInfo.setMeasurementValueColumnIndex(request.getValueColIndex());
            measurementUpdateInfo.setIdColumnIndex(request.getIdColIndex());
        }
    }

    /**
     * Copies the logic, end time and aggregation hooks from the request. computeAlerts
     * dereferences logic and aggDataQuery, so this must run first; with a null request they stay
     * null.
     */
    public void init()
    {
        if (request != null)
        {
            this.logic = request.getLogic();
            this.endTime = request.getEndTime();
            this.aggDataQuery = request.getAggDataQuery();
            this.aggDataConsumer = request.getAggDataConsumer();
        }
    }

    /**
     * Discards the returned map; results are read through getMeasurementsAlerts().
     */
    public void run()
    {
        computeAlerts();
    }


    /**
     * Reads records until next() returns null or a record lies past endTime. Per key, one stored
     * problem alert and one stored totals alert stand for the current step bucket; reaching a
     * later bucket emits the stored alert, timed to the bounds of its bucket. Example with step
     * 60000: problems of weight 2 then 3 in bucket 120000, then a record in bucket 180000, emit
     * the weight-3 problem spanning 120000 to 180000. Buckets starting before the request's start
     * time are not emitted.
     */
    public HashMap computeAlerts()
    {
        long step = request.getStep();
        long startTime = request.getStartTime();

        HostMeasurement measurement = null;
        long timestamp = -1;
        long startTimeByStep = -1;
        long lastStartTimeByStep = -1;

        String key;
        String problemKey;
        String totalsKey;
        HostMeasurementsMultiComputationInfo multiAlertInfo;
        HashMap multiAlertInfosMap = new HashMap();

        measurementsAlerts = new HashMap();
        HostMeasurementInfo lastProblem = null;
        HostMeasurementInfo currProblem = null;
        HostMeasurementInfo lastTotals = null;
        HostMeasurementInfo currTotals = null;
        HostMeasurementInfo tmpAlert;

        HashMap lastProblemsMap = new HashMap();
        HashMap currProblemsMap = new HashMap();
        HashMap lastTotalsMap = new HashMap();
        HashMap currTotalsMap = new HashMap();

        HashMap lastStartTimesMap = new HashMap();
        HashMap currStartTimesMap = new HashMap();

        // Each wrapper supplies a type, a duration and a set of alert definitions used in the loop
        // below.
        HostMeasurementComputationLogic.DurationWrapper[] durationWrappers = logic.getDurationWrappersFromAlertDefinitions();
        String type;
        boolean isProblem;
        boolean isTotals;
        HashSet multiAlertInfos = null;
        String alertInfoId;
        long duration;
        HashSet alertDefs;
        HostMeasurementComputationInfo computationInfo;
        List alertsList;

        // When true, problem accumulators are kept per measurement id; otherwise one problem key
        // is shared by all records of this measurement type.
        boolean useMeasurementId = logic.isUseMeasurementDeviceId();

        while((measurement = next()) != null)
        {
            // Invalid measurements are skipped before the consumer call and leave timestamp
            // unchanged.
            if (!measurement.isValid())
            {
                continue;
            }

            // Receives the previous valid record's timestamp (-1 before the first one). A response
            // consumed here clears measurementsAlerts, so the returned map holds only alerts
            // emitted after the last such consumption.
            invokeConsumer(timestamp, true);

            timestamp = measurement.getTimestamp();
            // The record's step bucket as computed by DateUtil; every bucket comparison below uses
            // this value.
            startTimeByStep = DateUtil.getStartTimeByStep(measurement.getTimestamp(), step);

            computationInfo = logic.createHostMeasurementComputationInfo(measurement, startTimeByStep);
            currProblem = null;
            currTotals = null;
            type = null;
            key = null;
            problemKey = null;
            totalsKey = null;
            multiAlertInfos = new HashSet();
            isProblem = false;
            isTotals = false;

            // measurements past the end time are not computed
            if (timestamp <= endTime)
            {
                // Each duration wrapper gets its own accumulator keyed by id or type and by its
                // duration. Among problem accumulators with enough data, the one with the highest
                // risk weight wins for this record.
                for (int i=0;i<durationWrappers.length;i++)
                {
                    alertInfoId = computationInfo.getId();
                    duration = durationWrappers[i].getDuration();
                    alertDefs = durationWrappers[i].getAlertDefs();
                    type = durationWrappers[i].getType();
                    isProblem = type.equals("problems");
                    isTotals = type.equals("totals");

                    if (isProblem)
                    {
                        if (useMeasurementId)
                        {
                            key = alertInfoId + "_" + type;
                        }
                        else
                        {
                            key = getMeasurementType() + "_" + type;
                        }

                        problemKey = key;
                    }
                    else if (isTotals)
                    {
                        key = alertInfoId + "_" + type;
                        totalsKey = key;
                    }

                    // Accumulators live across records in multiAlertInfosMap under key, underscore
                    // and duration; for id A and duration 300000 a problems entry is
                    // A_problems_300000.
                    multiAlertInfo = (HostMeasurementsMultiComputationInfo)multiAlertInfosMap.get(key + "_" + duration);
                    if(multiAlertInfo == null)
                    {
                        multiAlertInfo = new HostMeasurementsMultiComputationInfo(getMeasurementType(), key, duration);
                        multiAlertInfosMap.put(key + "_" + duration, multiAlertInfo);
                    }
                    multiAlertInfo.addComputationInfo(computationInfo);
                    multiAlertInfos.add(multiAlertInfo);


                    // An accumulator without enough data yields no alert for this record.
                    if (multiAlertInfo.hasEnoughData())
                    {
                        tmpAlert = multiAlertInfo.createAlert();
                        logic.updateAlert(tmpAlert, alertDefs);

                        if (isProblem)
                        {
                            // Equal risk weights keep the alert from the earlier wrapper.
                            if (currProblem == null)
                            {
                                currProblem = tmpAlert;
                            }
                            else
                            {
                                if (currProblem.getRiskWeight() < tmpAlert.getRiskWeight())
                                {
                                    currProblem = tmpAlert;
                                }
                            }
                        }
                        else if (isTotals)
                        {
                            // For totals, the last wrapper with enough data wins.
                            lastTotals = currTotals;
                            currTotals = tmpAlert;
                        }
                    }
                }




                if (problemKey != null)
                {
                    setStartTimeByStep(currStartTimesMap, problemKey, startTimeByStep);
                    // lastProblem and lastStartTimeByStep describe the previous record with this
                    // key, with -1 as the bucket if there was none. lastStartTimesMap is
                    // overwritten right after, so this read must come first.
                    lastProblem = (HostMeasurementInfo)lastProblemsMap.get(problemKey);
                    lastStartTimeByStep = getStartTimeByStep(lastStartTimesMap, problemKey);

                    setStartTimeByStep(lastStartTimesMap, problemKey, startTimeByStep);

                    if (currProblem != null)
                    {
                        // currProblemsMap keeps the latest non-null problem per key, which the
                        // final pass emits for the last bucket.
                        currProblemsMap.put(problemKey, currProblem);
                    }

                    // Within the same step the stored problem is replaced only by a non-null one
                    // with a higher risk weight, or an equal risk weight and a higher value.
                    if (lastStartTimeByStep == startTimeByStep)
                    {
                        if (currProblem != null && (
                                lastProblem == null ||
                                currProblem.getRiskWeight() > lastProblem.getRiskWeight() ||
                                        (currProblem.getRiskWeight() == lastProblem.getRiskWeight() &&
                                        currProblem.getValue() > lastProblem.getValue())))
                        {
                            lastProblemsMap.put(problemKey, currProblem);
                        }
                    }

                    else if (startTimeByStep > lastStartTimeByStep && lastStartTimeByStep >= startTime )
                    {
                        if (lastProblem != null && lastProblem.getRiskWeight() > 0)
                        {

                            lastProblem.setStartTime(lastStartTimeByStep);
                            lastProblem.setEndTime(lastStartTimeByStep + step);

                            // Every list is created below as a LinkedList, so the cast holds.
                            alertsList = (LinkedList)measurementsAlerts.get(lastProblem.getAlertId());
                            if (alertsList == null)
                            {
                                alertsList = new LinkedList();
                                measurementsAlerts.put(lastProblem.getAlertId(), alertsList);
                            }

                            alertsList.add(lastProblem);

                            lastProblemsMap.remove(problemKey);
                        }
                    }

                    // On any bucket change, including a first record or an earlier bucket, the
                    // stored problem becomes this record's result, even when that is null.
                    if (lastStartTimeByStep != startTimeByStep)
                    {
                        lastProblemsMap.put(problemKey, currProblem);
                    }
                }

                if (totalsKey != null)
                {
                    setStartTimeByStep(currStartTimesMap, totalsKey, startTimeByStep);
                    // Read before the put below, so lastTotals is the totals alert stored for the
                    // previous record with this key.
                    lastTotals = (HostMeasurementInfo)lastTotalsMap.get(totalsKey);
                    lastStartTimeByStep = getStartTimeByStep(lastStartTimesMap, totalsKey);

                    setStartTimeByStep(lastStartTimesMap, totalsKey, startTimeByStep);

                    if (currTotals != null)
                    {
                        currTotalsMap.put(totalsKey, currTotals);
                        // Within one bucket the stored totals alert is overwritten, so the latest
                        // one is what gets emitted; a null result leaves the stored one in place.
                        lastTotalsMap.put(totalsKey, currTotals);
                    }

                    // Unlike problems, totals are emitted without a risk-weight check.
                    if (startTimeByStep > lastStartTimeByStep && lastStartTimeByStep >= startTime)
                    {
                        if (lastTotals != null)
                        {
                            lastTotals.setStartTime(lastStartTimeByStep);
                            lastTotals.setEndTime(lastStartTimeByStep + step);

                            alertsList = (LinkedList)measurementsAlerts.get(lastTotals.getAlertId());
                            if (alertsList == null)
                            {
                                alertsList = new LinkedList();
                                measurementsAlerts.put(lastTotals.getAlertId(), alertsList);
                            }

                            alertsList.add(lastTotals);
                        }
                    }

                }
            }
            // endTime is inclusive: the first record past it is not computed and ends reading,
            // though its timestamp is what the final consumer call receives.
            if (timestamp > endTime)
            {
                break;
            }
        }


        // Flushes the last bucket of each problem key: the latest non-null problem for the key,
        // timed to the last bucket in currStartTimesMap, if its risk weight is positive.
        Iterator it = currProblemsMap.entrySet().iterator();
        Map.Entry entry;

        while(it.hasNext())
        {
            entry = (Map.Entry)it.next();

            key = (String)entry.getKey();
            lastStartTimeByStep = getStartTimeByStep(lastStartTimesMap, key);
            startTimeByStep = getStartTimeByStep(currStartTimesMap, key);

            currProblem = (HostMeasurementInfo)entry.getValue();
            if (currProblem != null && currProblem.getRiskWeight() > 0)
            {

                currProblem.setStartTime(startTimeByStep);
                currProblem.setEndTime(startTimeByStep + step);

                alertsList = (LinkedList)measurementsAlerts.get(currProblem.getAlertId());
                if (alertsList == null)
                {
                    alertsList = new LinkedList();
                    measurementsAlerts.put(currProblem.getAlertId(), alertsList);
                }

                alertsList.add(currProblem);
            }

        }


        // Same flush for totals keys, with no risk-weight check.
        it = currTotalsMap.entrySet().iterator();
        while(it.hasNext())
        {
            entry = (Map.Entry)it.next();

            key = (String)entry.getKey();
            lastStartTimeByStep = getStartTimeByStep(lastStartTimesMap, key);
            startTimeByStep = getStartTimeByStep(currStartTimesMap, key);

            currTotals = (HostMeasurementInfo)entry.getValue();
            if (currTotals != null)
            {
                currTotals.setStartTime(startTimeByStep);
                currTotals.setEndTime(startTimeByStep + step);

                alertsList = (LinkedList)measurementsAlerts.get(currTotals.getAlertId());
                if (alertsList == null)
                {
                    alertsList = new LinkedList();
                    measurementsAlerts.put(currTotals.getAlertId(), alertsList);
                }

                alertsList.add(currTotals);
            }

        }

        // Final consumer call with reset false, so it does not clear the map returned below.
        invokeConsumer(timestamp, false);

        return measurementsAlerts;
    }

    /**
     * Raises maxTime to time if larger and queries aggregation data up to maxTime, passing the
     * negation of reset as the last argument. A response is consumed only when it has time slots
     * and the log yields a data reference, and only then does reset clear the alerts. Any
     * exception is logged with the log's name and id and not rethrown.
     */
    protected void invokeConsumer(long time, boolean reset)
    {
        if (time > maxTime)
        {
            maxTime = time;
        }

        AggregationDataResponse response = aggDataQuery.getAggDataResponseForConsumer(maxTime, -1, !reset);

        if (response != null && response.hasTimeSlots())
        {
            try
            {
                DataReference dataRef = (lbm != null) ? lbm.getLinearDataBuilder().getLinearDataSource().getRef() : null;

                if (dataRef != null)
                {
                    response.setDataRef(dataRef);
                    aggDataConsumer.consume(response);

                    if (reset)
                    {
                        reset();
                    }
                }
            }
            catch(Exception e)
            {
                log.error("Failed to get data reference from log " + ((lbm != null) ? (lbm.getName() + " (" + lbm.getId() + ")") : "NA"), e);
            }
        }
    }

    protected void reset()
    {
        measurementsAlerts = new HashMap();
    }

    /**
     * For each accumulator whose duration is -1, discards its gathered data and restarts it with
     * the given computation info; other accumulators are left untouched.
     */
    protected void updateMultiAlertInfos(HashSet multiAlertInfos, HostMeasurementComputationInfo computationInfo)
    {
        Iterator it = multiAlertInfos.iterator();
        HostMeasurementsMultiComputationInfo multiAlertInfo;
        while(it.hasNext())
        {
            multiAlertInfo = (HostMeasurementsMultiComputationInfo)it.next();
            if (multiAlertInfo.getDuration() == -1)
            {
                multiAlertInfo.reset();
                multiAlertInfo.addComputationInfo(computationInfo);
            }
        }
    }

    protected void setStartTimeByStep(HashMap startTimesMap, String key, long startTime)
    {
        startTimesMap.put(key,new Long(startTime));
    }

    /**
     * Returns the stored bucket start for the key, or -1 when the key has none, which callers
     * treat as no previous bucket.
     */
    protected long getStartTimeByStep(HashMap startTimesMap, String key)
    {
        Long startTimeByStep = (Long)startTimesMap.get(key);
        if (startTimeByStep != null)
        {
            return startTimeByStep.longValue();
        }
        return -1;
    }

    /**
     * Loads batches of leapSize rows as needed and recurses after each load to read its first row.
     * An empty batch returns null, which ends computeAlerts; a null from
     * getHostMeasurementFromRecord ends it too.
     */
    public HostMeasurement next()
    {
        if (model != null)
        {
            if (currPosition < model.getRowCount())
            {
                LogRecord record = (LogRecord)model.getRecordAt(currPosition++);
                return getHostMeasurementFromRecord(record);
            }
            else
            {
                model = lbm.getNextEntries(leapSize);
                if (model.getRowCount() <= 0)
                {
                    return null;
                }

                currPosition = 0;
                return next();
            }
        }
        else
        {
            // A request limit of -1 takes the aggregation.cpuLimit property (default -1), but only
            // for log types in AbstractLogAggregator.cpuLogsTypes or when that set holds ALL. A
            // limit of 0 means no limit, and any other value is used as given. The limit is set on
            // the data source once, before the first batch.
            double cpuLimitNum = request.getCpuLimit();

            if (cpuLimitNum == -1)
            {
                String type = lbm.getType();
                if (type != null && (
                        AbstractLogAggregator.cpuLogsTypes.contains(type) || AbstractLogAggregator.cpuLogsTypes.contains("ALL")))
                {
                    cpuLimitNum = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("aggregation.cpuLimit", -1);
                }
            }
            else
            {
                cpuLimitNum = (cpuLimitNum == 0) ? -1 : cpuLimitNum;
            }

            CPULimitation cpuLimit = null;
            if (cpuLimitNum != -1)
            {
                cpuLimit = new CPULimitation(cpuLimitNum, 1);
                lbm.getLinearDataBuilder().getLinearDataSource().setCpuLimit(cpuLimit);
            }

            model = lbm.getCurrentEntries(leapSize);



            if (model.getRowCount() <= 0)
            {
                return null;
            }

            currPosition = 0;
            return next();
        }
    }

    /**
     * Fills a measurement of this reader's type from all of the record's fields. If the update
     * throws, the error is logged with the record's original data and the measurement is still
     * returned, with timestamp 0. Returns null when getHostMeasurementByType returns null.
     */
    protected HostMeasurement getHostMeasurementFromRecord(Record rec)
    {
        HostMeasurement measurement = HostMeasurement.getHostMeasurementByType(getMeasurementType());
        if (measurement != null)
        {
            Object[] values = rec.getAllFields();
            try
            {
                measurement.update(values, measurementUpdateInfo);
            }
            catch(Exception e)
            {
                measurement.setTimestamp(0);
                Object orgData = rec.getOriginalData();
                String orgDataStr = (orgData != null) ? " " + orgData.toString() : "";
                log.error("Failed to update host measurement from record" + orgDataStr, e);
            }
        }
        return measurement;
    }

    public String getMeasurementType()
    {
        return measurementType;
    }

    public void setMeasurementType(String measurementType)
    {
        this.measurementType = measurementType;
    }

    public LogBrowsingManager getLbm()
    {
        return lbm;
    }

    /**
     * Positions the log at the request's start reference, or at its start when there is none, then
     * stores it. Failures, including a null lbm, are logged and the manager is stored anyway.
     */
    public void setLbm(LogBrowsingManager lbm)
    {
        DataReference dataRef = (request != null) ? request.getStartRef() : null;
        try
        {
            if (dataRef != null)
            {
                lbm.getLinearDataBuilder().getLinearDataSource().goToByRef(dataRef);
            }
            else
            {
                lbm.getLinearDataBuilder().getLinearDataSource().goStart();
            }
        }
        catch(Exception e)
        {
            log.error("Failed to goto start of measurement log", e);
        }
        this.lbm = lbm;

    }

    /**
     * Disposes the log manager once; later calls do nothing.
     */
    public void dispose()
    {
        if (lbm != null)
        {
            lbm.dispose();
            lbm = null;
        }
    }

    public HostMeasurementsLogReaderRequest getRequest()
    {
        return request;
    }

    public void setRequest(HostMeasurementsLogReaderRequest request)
    {
        this.request = request;
    }

    /**
     * Returns the map from the last computeAlerts call, minus anything cleared by reset().
     */
    public HashMap getMeasurementsAlerts()
    {
        return measurementsAlerts;
    }
}
