/*
 * Turns time-frame aggregation results into ComputationResults trees. Each tree has a summary node
 * for the whole range and per-step child nodes attached with addComutationResultsOverTime.
 * Builders cover total filter, knowledge and analytics event counts, per-key knowledge results,
 * per-analyzer analytics results and an anomaly summary. The time-series methods share one
 * bucketing pattern. The first result's start is aligned down to a multiple of steps, and results
 * are consumed through one index while their start time is before the current bucket end, so the
 * arrays are expected in ascending start-time order. A steps value of zero makes the alignment's
 * remainder operation throw ArithmeticException.
 */
package zalmerio.eye.computation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import zalmerio.eye.analytics.AnalyticsResult;
import zalmerio.eye.analytics.analyzer.AnalyzerHelper;
import zalmerio.eye.analytics.analyzer.AnalyzerInfo;
import zalmerio.eye.analytics.analyzer.AnalyzerResult;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.HealthConfig;
import zalmerio.eye.computation.impl.AnalyticsComputationResults;
import zalmerio.eye.computation.impl.AnomaliesComputationResults;
import zalmerio.eye.computation.impl.AverageComputationResult;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.computation.impl.KnowledgeComputationResults;
import zalmerio.eye.computation.impl.MaxComputationResult;
import zalmerio.eye.computation.impl.MinComputationResult;
import zalmerio.eye.computation.impl.TotalComputationResult;
import zalmerio.eye.computation.impl.logic.TotalFilterComputationLogic;
import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.AggregationResultData;
import zalmerio.eye.data.aggregate.AnalyticsAggregationResult;
import zalmerio.eye.data.aggregate.KnowledgeAggregationResult;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.knowledge.common.KnowledgeHelper;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.common.filters.KnowledgeResultFilter;
import zalmerio.eye.reports.anomaly.admin.AnomalyAlert;

public class ComputationHelper {

    /**
     * Builds the filter-event summary from allResults[0] and adds one child per step bucket of
     * results. The summary ends at the query end time, or at allResults[0]'s end when the query
     * gives zero or a negative value. Returns null when allResults is null, empty or starts with
     * null. The mgr argument is not read here.
     */
    public static ComputationResults createAllFilterEventsResults(ComputationQuery query, TimeFrameAggregatorResult[] allResults, TimeFrameAggregatorResult[] results,
            AggregationManager mgr, boolean ignoreEarlyResults) {
        if (allResults == null || allResults.length == 0 || allResults[0] == null) {
            return null;
        }
        long startTime = allResults[0].getStartTime();
        long endTime = query.getEndTime();
        if (endTime <= 0) {
            endTime = allResults[0].getEndTime();
        }
        long total = allResults[0].getTotalFilterEvents();
        long steps = query.getSteps();
        String id = "allFilterEvents";
        String name = "All Filter Events";
        ComputationResults compResults = createAllFilterEventsResults(startTime, endTime, steps, id, name, total);

        long currStart;
        long currEnd;
        if (results != null && results.length > 0) {
            // Aligns the first bucket to a step boundary, e.g. a start of 125000 with steps 60000
            // gives 120000, so buckets are [120000,180000), [180000,240000) and so on.
            startTime = results[0].getStartTime() - (results[0].getStartTime() % steps);
            currStart = startTime;
            currEnd = 0;
            int i = 0;
            // Stops at endTime or as soon as every result is consumed, so no empty trailing
            // buckets are produced after the last result.
            while (currStart < endTime && i < results.length) {
                currEnd = currStart + steps;

                total = 0;
                while (i < results.length && results[i].getStartTime() < currEnd) {
                    // A result counts in the bucket whose end it precedes. With ignoreEarlyResults
                    // set, a result starting before the bucket start is consumed without being
                    // added.
                    if (ignoreEarlyResults && results[i].getStartTime() < currStart) { //do not count into the range events that happened before 
                        i++;
                        continue;
                    }
                    total += results[i].getTotalFilterEvents();
                    i++;
                }
                // Buckets that add up to zero get no child, so the over-time series can have gaps
                // between steps.
                if (total > 0) {
                    ComputationResults overTimeResults = createAllFilterEventsResults(currStart, currEnd, 0, id, name, total);
                    if (overTimeResults != null) {
                        compResults.addComutationResultsOverTime(overTimeResults);
                    }
                }
                currStart = currEnd;
            }
        }

        // Called after the children are attached, so it runs on the full tree.
        compResults.updateData();
        return compResults;
    }

    /**
     * Builds one filter node, writing the same count to total, totalFiltered and totalProblems.
     * Children are built with steps 0.
     */
    protected static ComputationResults createAllFilterEventsResults(long startTime, long endTime, long steps, String id, String name, long total) {

        ComputationResults results = new ComputationResults();
        results.setStartTime(startTime);
        results.setEndTime(endTime);
        results.setId(id);
        results.setName(name);
        results.setSavedData(true);
        results.setType("Filter");
        results.setSteps(steps);
        results.setTotal(total);
        results.setTotalFiltered(total);
        results.setTotalProblems(total);

        results.updateData();
        return results;
    }

    /**
     * Same bucketing as the filter variant, but it counts getTotalKnowledgeEvents and tags nodes
     * as knowledge.
     */
    public static ComputationResults createAllKnowledgeEventsResults(ComputationQuery query, TimeFrameAggregatorResult[] allResults, TimeFrameAggregatorResult[] results,
            AggregationManager mgr, boolean ignoreEarlyResults) {
        if (allResults == null || allResults.length == 0 || allResults[0] == null) {
            return null;
        }
        long startTime = allResults[0].getStartTime();
        long endTime = query.getEndTime();
        if (endTime <= 0) {
            endTime = allResults[0].getEndTime();
        }
        long total = allResults[0].getTotalKnowledgeEvents();
        long steps = query.getSteps();
        String id = "allKnowledgeEvents";
        String name = "All Knowledge Events";
        ComputationResults compResults = createAllKnowledgeEventsResults(startTime, endTime, steps, id, name, total);

        long currStart;
        long currEnd;
        if (results != null && results.length > 0) {
            startTime = results[0].getStartTime() - (results[0].getStartTime() % steps);
            currStart = startTime;
            currEnd = 0;
            int i = 0;
            while (currStart < endTime && i < results.length) {
                currEnd = currStart + steps;

                total = 0;
                while (i < results.length && results[i].getStartTime() < currEnd) {
                    if (ignoreEarlyResults && results[i].getStartTime() < currStart) { //do not count into the range events that happened before 
                        i++;
                        continue;
                    }
                    total += results[i].getTotalKnowledgeEvents();
                    i++;
                }
                if (total > 0) {
                    ComputationResults overTimeResults = createAllKnowledgeEventsResults(currStart, currEnd, 0, id, name, total);
                    if (overTimeResults != null) {
                        compResults.addComutationResultsOverTime(overTimeResults);
                    }
                }
                currStart = currEnd;
            }
        }

        compResults.updateData();
        return compResults;
    }

    /**
     * Builds one knowledge node, writing the count to total, totalKnowledgeEvents and
     * totalProblems.
     */
    protected static ComputationResults createAllKnowledgeEventsResults(long startTime, long endTime, long steps, String id, String name, long total) {

        ComputationResults results = new ComputationResults();
        results.setStartTime(startTime);
        results.setEndTime(endTime);
        results.setId(id);
        results.setName(name);
        results.setSavedData(true);
        results.setType("knowledge");
        results.setSteps(steps);
        results.setTotal(total);
        results.setTotalKnowledgeEvents(total);
        results.setTotalProblems(total);

        results.updateData();
        return results;
    }

    /**
     * Analytics variant of the bucketing. There is no ignoreEarlyResults option, so every
     * unconsumed result that starts before the bucket end is added.
     */
    public static ComputationResults createAllAnalyticsEventsResults(ComputationQuery query, TimeFrameAggregatorResult[] allResults, TimeFrameAggregatorResult[] results,
            AggregationManager mgr) {
        if (allResults == null || allResults.length == 0 || allResults[0] == null) {
            return null;
        }
        long startTime = allResults[0].getStartTime();
        long endTime = query.getEndTime();
        if (endTime <= 0) {
            endTime = allResults[0].getEndTime();
        }
        long total = allResults[0].getTotalAnalyticsEvents();
        long steps = query.getSteps();
        String id = "allAnalyticsEvents";
        String name = "All Analytics Events";
        ComputationResults compResults = createAllAnalyticsEventsResults(startTime, endTime, steps, id, name, total);

        long currStart;
        long currEnd;
        if (results != null && results.length > 0) {
            startTime = results[0].getStartTime() - (results[0].getStartTime() % steps);
            currStart = startTime;
            currEnd = 0;
            int i = 0;
            while (currStart < endTime && i < results.length) {
                currEnd = currStart + steps;

                total = 0;
                while (i < results.length && results[i].getStartTime() < currEnd) {
                    total += results[i].getTotalAnalyticsEvents();
                    i++;
                }
                if (total > 0) {
                    ComputationResults overTimeResults = createAllAnalyticsEventsResults(currStart, currEnd, 0, id, name, total);
                    if (overTimeResults != null) {
                        compResults.addComutationResultsOverTime(overTimeResults);
                    }
                }
                currStart = currEnd;
            }
        }

        compResults.updateData();
        return compResults;
    }

    /**
     * Builds one analytics node, writing the count to total, totalAnalyticsEvents and
     * totalProblems.
     */
    public static ComputationResults createAllAnalyticsEventsResults(long startTime, long endTime, long steps, String id, String name, long total) {

        ComputationResults results = new ComputationResults();
        results.setStartTime(startTime);
        results.setEndTime(endTime);
        results.setId(id);
        results.setName(name);
        results.setSavedData(true);
        results.setType("Analytics");
        results.setSteps(steps);
        results.setTotal(total);
        results.setTotalAnalyticsEvents(total);
        results.setTotalProblems(total);

        results.updateData();
        return results;
    }

    /**
     * Groups knowledge aggregation data by result key, one entry per step bucket, and turns each
     * key into a summary with over-time children. The summary values come from the global map
     * built from allResults[0]. Within a bucket, repeated keys are merged by summing
     * TOTAL_MATCH_LONG. Returns null when results is null or empty.
     */
    public static ComputationResults[] addKnowledgeTimeFrameResults(TimeFrameAggregatorResult[] results, TimeFrameAggregatorResult[] allResults, AggregationManager mgr,
            long startTime, long endTime, long steps, boolean ignoreEarlyResults) {
        if (results == null || results.length <= 0) {
            return null;
        }
        boolean computeGlobal = false;
        // Maps each result key to a LinkedList of wrappers, one per bucket in which the key
        // appeared, held in bucket order.
        HashMap aggResultDatasMap = new HashMap();
        // Runs before startTime is aligned and before endTime is defaulted, so the global wrappers
        // keep the caller's values as passed in.
        HashMap aggGlobalResultDatasMap = addGlobalKnowledgeTimeFrameResults(allResults, mgr, startTime, endTime);
        startTime = results[0].getStartTime() - (results[0].getStartTime() % steps);
        long currStart = startTime;
        long currEnd = 0;
        HashMap map = null;
        int i = 0;
        AggregationResultData ard = null;

        if (endTime <= 0) {
            // When no end is given, rounds the last result's end up to the next step boundary. For
            // example, 190000 with steps 60000 gives 190000 + 50000 = 240000. An end already on a
            // boundary, such as 180000, moves a full step to 240000.
            endTime = results[results.length - 1].getEndTime() + (steps - (results[results.length - 1].getEndTime() % steps));
        }
        while (currStart < endTime && i < results.length) {
            currEnd = currStart + steps;
            // A fresh map per bucket, so merges never cross bucket boundaries.
            map = new HashMap();

            while (i < results.length && results[i].getStartTime() < currEnd) {
                if (ignoreEarlyResults && results[i].getStartTime() < currStart) { //do not count into the range events that happened before 
                    i++;
                    continue;
                }
                // A missing knowledge aggregation gives an empty key list, so that result adds
                // nothing to the bucket.
                KnowledgeAggregationResult cresult = mgr.getKnowResult(results[i]);
                String[] keys = (cresult == null ? new String[0] : cresult.getResultDataKeys());
                AggregationResultData data;
                for (int z = 0; z < keys.length; z++) {
                    String resultKey = keys[z];
                    data = cresult.getResultData(resultKey);
                    Long lx = (Long) data.getResultParameter("TOTAL_MATCH_LONG");
                    KnowledgeResult r = (KnowledgeResult) data.getResultParameter("KNOWLEDGE_RESULT");
                    int risk = r.getRiskLevel();
                    ard = (AggregationResultData) map.get(resultKey);
                    if (ard == null) {
                        // The first hit of a key in a bucket stores clones of the data and of its
                        // KnowledgeResult, so later merges in the same bucket act on these copies.
                        KnowledgeResult kr = (KnowledgeResult) r.clone();
                        ard = (AggregationResultData) data.clone();
                        ard.addResultParameter("KNOWLEDGE_RESULT", kr);
                        map.put(resultKey, ard);
                    } else {
                        int rl = r.getRiskLevel();
                        if (risk > rl) {
                            KnowledgeResult kr = (KnowledgeResult) ard.getResultParameter("KNOWLEDGE_RESULT");
                            kr.setRiskLevel(risk);
                        }
                        // Adds this result's match count to the bucket's running count for the
                        // key. For example, counts 3 and 4 in one bucket store 7.
                        if (lx != null) {
                            Long lx2 = (Long) ard.getResultParameter("TOTAL_MATCH_LONG");
                            Long newLx = new Long(lx.longValue() + lx2.longValue());
                            ard.addResultParameter("TOTAL_MATCH_LONG", newLx);
                        }
                    }
                }
                i++;
            }
            Iterator it = map.entrySet().iterator();
            Map.Entry entry;
            String resultKey;
            AggregationResultData data;
            while (it.hasNext()) {
                entry = (Map.Entry) it.next();
                resultKey = (String) entry.getKey();
                data = (AggregationResultData) entry.getValue();
                LinkedList aggResultDatasList = (LinkedList) aggResultDatasMap.get(resultKey);
                if (aggResultDatasList == null) {
                    aggResultDatasList = new LinkedList();
                    aggResultDatasMap.put(resultKey, aggResultDatasList);
                }
                // Records the merged data with this bucket's bounds. The list for a key only grows
                // in buckets where the key occurred.
                aggResultDatasList.add(new AggregationResultDataWrapper(data, currStart, currEnd));

                if (computeGlobal) {
                    AggregationResultDataWrapper totalWrapper = (AggregationResultDataWrapper) aggGlobalResultDatasMap.get(resultKey);
                    AggregationResultData totalData;
                    if (totalWrapper == null) {
                        totalData = (AggregationResultData) data.clone();
                        totalWrapper = new AggregationResultDataWrapper(totalData, currStart, currEnd);
                        aggGlobalResultDatasMap.put(resultKey, totalWrapper);
                    } else {
                        totalData = totalWrapper.getData();
                    }
                    Long lx = (Long) data.getResultParameter("TOTAL_MATCH_LONG");
                    Long lx2 = (Long) totalData.getResultParameter("TOTAL_MATCH_LONG");
                    long total = lx.longValue() + lx2.longValue();
                    totalData.addResultParameter("TOTAL_MATCH_LONG", new Long(total));
                    if (currStart < totalWrapper.startTime) {
                        totalWrapper.startTime = currStart;
                    }
                    if (currEnd > totalWrapper.endTime) {
                        totalWrapper.endTime = currEnd;
                    }
                }

            }
            currStart = currEnd;

        }

        // Pairs each key's bucket list with its global wrapper to produce one summary per key.
        return createKnowledgeResults(aggResultDatasMap, aggGlobalResultDatasMap);

    }

    /**
     * Wraps each data entry of the first result's knowledge aggregation, keyed by result key,
     * spanning the given start and end. The data objects are stored as returned, not cloned. The
     * results array must be non-null with a first element. A null aggregation gives an empty map.
     */
    public static HashMap addGlobalKnowledgeTimeFrameResults(TimeFrameAggregatorResult[] results, AggregationManager mgr, long startTime, long endTime) {
        AggregationResultData data;
        HashMap aggGlobalResultDatasMap = new HashMap();
        KnowledgeAggregationResult cresult = mgr.getKnowResult(results[0]);
        String[] keys = (cresult == null ? new String[0] : cresult.getResultDataKeys());
        for (int z = 0; z < keys.length; z++) {
            String key = keys[z];
            data = cresult.getResultData(key);
            aggGlobalResultDatasMap.put(key, new AggregationResultDataWrapper(data, startTime, endTime));
        }

        return aggGlobalResultDatasMap;
    }

    /**
     * Builds one summary per key in the bucket map, using that key's global wrapper, and attaches
     * one child per bucket in list order. Every bucket key must also exist in the global map, or
     * the wrapper lookup yields null and dereferencing it throws. Output order follows HashMap
     * iteration and is not defined.
     */
    protected static ComputationResults[] createKnowledgeResults(HashMap aggResultDatasMap, HashMap aggGlobalResultDatasMap) {
        Iterator it = aggResultDatasMap.entrySet().iterator();
        Map.Entry entry;
        AggregationResultData data;
        ComputationResults results;
        LinkedList compResultsList = new LinkedList();

        String resultKey;
        long startTime;
        long endTime;
        results = null;
        while (it.hasNext()) {
            entry = (Map.Entry) it.next();
            resultKey = (String) entry.getKey();
            AggregationResultDataWrapper wrapper = (AggregationResultDataWrapper) aggGlobalResultDatasMap.get(resultKey);
            data = wrapper.data;
            startTime = wrapper.startTime;
            endTime = wrapper.endTime;
            if (data != null) {
                // Only the summary gets the extra data (confidence level, filters, subjects);
                // children are built without it.
                results = createKnowledgeResults(startTime, endTime, data, true);
            }
            if (results != null) {
                LinkedList list = (LinkedList) aggResultDatasMap.get(resultKey);
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        wrapper = (AggregationResultDataWrapper) list.get(i);
                        data = wrapper.data;
                        startTime = wrapper.startTime;
                        endTime = wrapper.getEndTime();
                        ComputationResults overTimeResults = createKnowledgeResults(startTime, endTime, data, false);
                        results.addComutationResultsOverTime(overTimeResults);
                    }
                }
            }
            compResultsList.add(results);
        }
        return (ComputationResults[]) compResultsList.toArray(new ComputationResults[compResultsList.size()]);

    }

    /**
     * Builds a node from one knowledge data entry. Confidence level 10 gives a plain
     * ComputationResults of type Filter whose id is the knowledge ref plus ":knowledge", e.g. ref
     * K1 becomes K1:knowledge. Any other level gives a KnowledgeComputationResults of type
     * knowledge with the bare ref as id. A missing TOTAL_MATCH_LONG counts as 0.
     */
    protected static ComputationResults createKnowledgeResults(long startTime, long endTime, AggregationResultData data, boolean addExtraData) {

        ComputationResults result = null;
        KnowledgeResult r = (KnowledgeResult) data.getResultParameter("KNOWLEDGE_RESULT");
        Long lx = (Long) data.getResultParameter("TOTAL_MATCH_LONG");
        long total = (lx != null ? lx.longValue() : 0);
        String t = (r.getConfidenceLevel() == 10 ? "Filter" : "knowledge");
        if (r.getConfidenceLevel() == 10) {
            result = new ComputationResults();
        } else {
            result = new KnowledgeComputationResults();
        }
        result.setType(t);
        String id = r.getKnowledgeRef();
        if (r.getConfidenceLevel() == 10) {
            id += ":" + "knowledge";
        }
        result.setId(id);
        result.setSavedData(true);
        result.setStartTime(startTime);
        result.setEndTime(endTime);
        result.setName(r.getName());
        // When KnowledgeHelper yields a def unit, one logic definition and one total result are
        // added under the interned key made of the def unit type, an underscore and the node type.
        // For example, def type T on a filter node gives T_Filter.
        FilterComputationDefUnit defUnit = KnowledgeHelper.createComputationDefUnit(r);
        if (defUnit != null) {
            String defUnitType = (defUnit.getType() + "_" + t).intern();
            ComputationLogic logic = TotalFilterComputationLogic.createTotalFilterComputationLogic(defUnit);
            LogicDefData logicDef = new LogicDefData(defUnitType, logic);
            result.setLogicDef(defUnitType, logicDef);
            TotalComputationResult defResult = new TotalComputationResult();
            defResult.setLogic(logic);
            defResult.setType(defUnitType);
            defResult.setTotal(total);
            defResult.setId(defResult.getType() + "_" + r.getKnowledgeRef());
            defResult.setStartTime(startTime);
            defResult.setEndTime(endTime);
            result.addComputationResult(defResult);
        }
        if (addExtraData) {
            result.setConfidenceLevel(r.getConfidenceLevel());
            if (result instanceof KnowledgeComputationResults) {
                ((KnowledgeComputationResults) result).setFilters(r.getFilters());
                ((KnowledgeComputationResults) result).setSubjects(r.getSubjects());
            }
        }

        // Unlike the builders above, the totals here are written after updateData(). The count
        // goes to totalFiltered or totalKnowledgeEvents depending on the confidence level.
        result.updateData();
        result.setTotal(total);
        result.setTotalProblems(total);
        if (r.getConfidenceLevel() == 10) {
            result.setTotalFiltered(total);
        } else {
            result.setTotalKnowledgeEvents(total);
        }

        return result;
    }

    /**
     * Builds one analytics summary per analyzer key from allResults[0] over the aligned start and
     * defaulted end. It then merges each bucket's analyzer entries per key and attaches them as
     * children of the summary with the same key. Returns null when results is null or empty.
     * allResults must have a first element.
     */
    public static ComputationResults[] addAnalyticsTimeFrameResults(TimeFrameAggregatorResult[] results, TimeFrameAggregatorResult[] allResults, AggregationManager mgr,
            long startTime, long endTime, long steps, String resultTypeKey) {

        List compResultsList = new ArrayList();
        HashMap compResultsByKey = new HashMap();

        TimeFrameAggregatorResult tfaResult = null;
        HashMap computationResultsByKey = new HashMap();
        Iterator it = null;
        Map.Entry entry = null;
        String key;
        ComputationResults compResult = null;
        ComputationResults compResultOverTime = null;
        if (results == null || results.length <= 0) {
            return null;
        }
        startTime = results[0].getStartTime() - (results[0].getStartTime() % steps);
        long currStart = startTime;
        long currEnd = 0;
        int i = 0;

        if (endTime <= 0) {
            endTime = results[results.length - 1].getEndTime() + (steps - (results[results.length - 1].getEndTime() % steps));
        }
        tfaResult = allResults[0];
        // Unlike the knowledge path, the summary here is built after startTime is aligned and
        // endTime is defaulted.
        addAnalyzersTimeFrameResults(mgr, startTime, endTime, tfaResult, computationResultsByKey, resultTypeKey);
        it = computationResultsByKey.entrySet().iterator();
        while (it.hasNext()) {
            entry = (Map.Entry) it.next();
            key = (String) entry.getKey();
            compResult = (AnalyticsComputationResults) entry.getValue();
            compResultsByKey.put(key, compResult);
            compResultsList.add(compResult);
        }
        while (currStart < endTime && i < results.length) {
            currEnd = currStart + steps;
            computationResultsByKey = new HashMap();
            while (i < results.length && results[i].getStartTime() < currEnd) {
                tfaResult = results[i];
                // All results in the bucket merge into one map, so a key seen in several results
                // becomes a single merged child for that bucket.
                addAnalyzersTimeFrameResults(mgr, currStart, currEnd, tfaResult, computationResultsByKey, resultTypeKey);
                i++;
            }
            it = computationResultsByKey.entrySet().iterator();
            while (it.hasNext()) {
                entry = (Map.Entry) it.next();
                key = (String) entry.getKey();
                compResultOverTime = (AnalyticsComputationResults) entry.getValue();
                compResult = (AnalyticsComputationResults) compResultsByKey.get(key);
                // Bucket keys that have no summary from allResults[0] are dropped.
                if (compResult != null) {
                    compResult.addComutationResultsOverTime(compResultOverTime);
                }
            }
            currStart = currEnd;
        }
        // Array order follows HashMap iteration of the summary map.
        return (AnalyticsComputationResults[]) compResultsList.toArray(new AnalyticsComputationResults[compResultsList.size()]);
    }

    /**
     * Reads the AnalyticsResult stored under analyticsAggregationResult. It passes on only
     * analyzers keyed path or columnStatistics that have result data. The manager must return a
     * non-null aggregation with that entry, or a dereference throws.
     */
    public static void addAnalyzersTimeFrameResults(AggregationManager mgr, long startTime, long endTime, TimeFrameAggregatorResult tfaResult, HashMap computationResultsByKey,
            String resultTypeKey) {
        AnalyticsAggregationResult cresult = mgr.getAnalyticsResult(tfaResult);
        AggregationResultData data = cresult.getResultData("analyticsAggregationResult");
        AnalyticsResult analyticsResult = (AnalyticsResult) data.getResultParameter("analyticsAggregationResult");
        HashMap analyzerResults = analyticsResult.getAnalyzerResults();
        AnalyzerResult analyzerResult = null;
        Iterator it = analyzerResults.values().iterator();
        while (it.hasNext()) {
            analyzerResult = (AnalyzerResult) it.next();
            if (analyzerResult.getResultData() != null && (analyzerResult.getAnalyzerKey().equals("path") || analyzerResult.getAnalyzerKey().equals("columnStatistics"))) {
                addAnalyzersTimeFrameResults(startTime, endTime, analyzerResult, computationResultsByKey, resultTypeKey);
            }
        }

    }

    /**
     * The analyzer's result data is a HashMap of key to AnalyzerInfo. A non-null resultTypeKey
     * first selects a nested map of that name, and a missing map ends the call without changes.
     * Each info becomes a node that is stored under its key or merged into the node already there.
     */
    public static void addAnalyzersTimeFrameResults(long startTime, long endTime, AnalyzerResult analyzerResult, HashMap computationResultsByKey, String resultTypeKey) {
        HashMap resultData = null;
        resultData = (HashMap) analyzerResult.getResultData();
        if (resultTypeKey != null) {
            resultData = (HashMap) resultData.get(resultTypeKey);
        }
        if (resultData == null) {
            return;
        }
        Iterator it = resultData.entrySet().iterator();
        Map.Entry entry = null;
        String key = null;
        AnalyzerInfo analyzerInfo = null;
        AnalyticsComputationResults r = null;
        AnalyticsComputationResults tmp = null;
        while (it.hasNext()) {
            entry = (Map.Entry) it.next();
            key = (String) entry.getKey();
            analyzerInfo = (AnalyzerInfo) entry.getValue();

            tmp = createAnalyzerComputationResult(startTime, endTime, analyzerInfo);

            r = (AnalyticsComputationResults) computationResultsByKey.get(key);
            if (r == null) {
                r = tmp;
            } else {
                r = (AnalyticsComputationResults) r.mergeResults(new AnalyticsComputationResults[] { tmp });
            }
            // If mergeResults returns null, the put is skipped and the earlier node stays in the
            // map.
            if (r != null) {
                computationResultsByKey.put(key, r);
            }

        }
    }

    /**
     * Builds an analytics node for one AnalyzerInfo, using - as the id when the info has none.
     * When alert subjects exist, the first one prefixes the name, e.g. subject S and name N give S
     * - N. The count is written to the totals after updateData().
     */
    public static AnalyticsComputationResults createAnalyzerComputationResult(long startTime, long endTime, AnalyzerInfo analyzerInfo) {
        String id;
        AnalyticsComputationResults result = new AnalyticsComputationResults();
        result.setType("Analytics");

        id = (analyzerInfo.getId() == null ? "-" : analyzerInfo.getId());
        result.setId(id);
        result.setSavedData(true);
        result.setStartTime(startTime);
        result.setEndTime(endTime);
        result.setName(analyzerInfo.getName());
        String[] subjects = getAnalyzerSubjects(analyzerInfo);
        result.setSubjects(subjects);
        if (subjects != null && subjects.length > 0) {
            result.setName(subjects[0] + " - " + analyzerInfo.getName());
        }

        updateComputationResultsFromAnalyzerInfo(result, analyzerInfo, startTime, endTime);

        result.updateData();
        result.setTotal(analyzerInfo.getCount());
        result.setTotalProblems(analyzerInfo.getCount());
        result.setTotalAnalyticsEvents(analyzerInfo.getCount());

        return result;
    }

    /**
     * Attaches computation results built from the analyzer weight's def unit. An info without
     * members gets one total result carrying its count and weight. An info with members gets one
     * MultiComputationResult holding each member's typed result, each with its own logic instance
     * from the same def unit. Members whose id is unrecognised are left out, and an empty multi
     * result is still added.
     */
    protected static void updateComputationResultsFromAnalyzerInfo(ComputationResults result, AnalyzerInfo analyzerInfo, long startTime, long endTime) {
        FilterComputationDefUnit defUnit = AnalyzerHelper.createComputationDefUnit(analyzerInfo.getWeight());
        if (!analyzerInfo.hasMembers()) {
            String defUnitType = (defUnit.getType() + "_" + "Anomaly").intern();
            ComputationLogic logic = TotalFilterComputationLogic.createTotalFilterComputationLogic(defUnit);
            LogicDefData logicDef = new LogicDefData(defUnitType, logic);
            result.setLogicDef(defUnitType, logicDef);
            TotalComputationResult defResult = new TotalComputationResult();

            defResult.setLogic(logic);
            defResult.setType(defUnitType);
            defResult.setTotal(analyzerInfo.getCount());
            defResult.setId(defResult.getType() + "_" + analyzerInfo.getId());
            defResult.setStartTime(startTime);
            defResult.setEndTime(endTime);
            defResult.setWeight(analyzerInfo.getWeight());
            result.addComputationResult(defResult);
        } else {
            AnalyzerInfo[] members = analyzerInfo.getMembers();
            MultiComputationResult multiCompResult = new MultiComputationResult();

            ComputationResult compResult = null;
            for (int i = 0; i < members.length; i++) {
                String defUnitType = (defUnit.getType() + "_" + "Anomaly").intern();
                ComputationLogic logic = TotalFilterComputationLogic.createTotalFilterComputationLogic(defUnit);
                LogicDefData logicDef = new LogicDefData(defUnitType, logic);
                result.setLogicDef(defUnitType, logicDef);

                compResult = getCompResultFromAnalyzerInfo(members[i], startTime, endTime);
                if (compResult != null) {
                    compResult.setLogic(logic);
                    compResult.setType(defUnitType);
                    multiCompResult.addResult(compResult);
                }
            }
            result.addComputationResult(multiCompResult);
        }
    }

    /**
     * Maps the member id to a result kind: MIN and MAX carry the value, AVG the value and count,
     * COUNT the count. Any other id, a null id or a null info gives null.
     */
    protected static ComputationResult getCompResultFromAnalyzerInfo(AnalyzerInfo analyzerInfo, long startTime, long endTime) {
        if (analyzerInfo == null) {
            return null;
        }
        String key = analyzerInfo.getId();
        ComputationResult result = null;
        if (key == null) {
            return null;
        }
        if (key.equals("MIN")) {
            MinComputationResult minCompResult = new MinComputationResult();
            minCompResult.setMin(analyzerInfo.getValue());
            result = minCompResult;
        } else if (key.equals("MAX")) {
            MaxComputationResult maxCompResult = new MaxComputationResult();
            maxCompResult.setMax(analyzerInfo.getValue());
            result = maxCompResult;
        } else if (key.equals("AVG")) {
            AverageComputationResult avgCompResult = new AverageComputationResult();
            avgCompResult.setAvg(analyzerInfo.getValue());
            avgCompResult.setCount(analyzerInfo.getCount());
            result = avgCompResult;
        } else if (key.equals("COUNT")) {
            TotalComputationResult totalCompResult = new TotalComputationResult();
            totalCompResult.setTotal(analyzerInfo.getCount());
            result = totalCompResult;
        }
        if (result != null) {
            // The id is built from the type the new result has at creation. The caller later
            // changes the type with setType but leaves this id as it is.
            result.setId(result.getType() + "_" + analyzerInfo.getId());
            result.setStartTime(startTime);
            result.setEndTime(endTime);
            result.setWeight(analyzerInfo.getWeight());
        }
        return result;
    }

    /**
     * Collects the non-empty alert texts of the AnomalyAlert values in the info's data, skipping
     * every other value. Order follows HashMap iteration. Returns null only for a null info or
     * null data, and an empty array when no alert qualifies.
     */
    protected static String[] getAnalyzerSubjects(AnalyzerInfo analyzerInfo) {
        if (analyzerInfo == null || analyzerInfo.getData() == null) {
            return null;
        }
        HashMap data = analyzerInfo.getData();
        Iterator it = data.values().iterator();
        Object o;
        List subjects = new LinkedList();
        while (it.hasNext()) {
            o = it.next();
            if (!(o instanceof AnomalyAlert)) {
                continue;
            }
            AnomalyAlert alert = (AnomalyAlert) o;
            String alertText = alert.getAlertText();
            if (alertText == null || alertText.length() <= 0) {
                continue;
            }
            subjects.add(alertText);
        }

        return (String[]) subjects.toArray(new String[subjects.size()]);

    }

    /**
     * Builds an anomaly summary carrying the count in total, totalAnomalyEvents and totalProblems.
     * When a default health config exists, it also adds a total result whose logic comes from a
     * def unit with the given risk weight, keyed by the def type plus _Anomaly. That total result
     * is added after updateData().
     */
    public static ComputationResults createAllAnomalyEventsResults(long startTime, long endTime, long steps, String id, String name, long total, double riskWeight) {

        ComputationResults results = new AnomaliesComputationResults();
        results.setStartTime(startTime);
        results.setEndTime(endTime);
        results.setId(id);
        results.setName(name);
        results.setSavedData(true);
        results.setType("Anomaly");
        results.setSteps(steps);
        results.setTotal(total);
        results.setTotalAnomalyEvents(total);
        results.setTotalProblems(total);

        results.updateData();

        FilterComputationDefUnit defUnit = createComputationDefUnit(riskWeight);
        if (defUnit != null) {
            String defUnitType = (defUnit.getType() + "_" + "Anomaly").intern();
            ComputationLogic logic = TotalFilterComputationLogic.createTotalFilterComputationLogic(defUnit);
            LogicDefData logicDef = new LogicDefData(defUnitType, logic);
            results.setLogicDef(defUnitType, logicDef);
            TotalComputationResult defResult = new TotalComputationResult();

            defResult.setLogic(logic);
            defResult.setType(defUnitType);
            defResult.setTotal(total);
            defResult.setId(defResult.getType() + "_" + id);
            defResult.setStartTime(startTime);
            defResult.setEndTime(endTime);
            results.addComputationResult(defResult);
        }

        return results;
    }

    /**
     * Returns null when the configuration has no default health config, which callers treat as no
     * def result. Otherwise the def unit takes that config's type and the given weight.
     */
    public static FilterComputationDefUnit createComputationDefUnit(double weight) {
        HealthConfig defHealthConfig = ComputationConfiguration.getInstance().getDefaultHealthConfig();
        if (defHealthConfig == null) {
            return null;
        }
        String type = defHealthConfig.getType();
        FilterComputationDefUnit defUnit = new FilterComputationDefUnit();
        defUnit.setType(type);
        defUnit.setAmount(0);
        defUnit.setAmountType(1);
        defUnit.setWeight(weight);
        return defUnit;
    }

    public static KnowledgeResultFilter[] getFiltersFromExtraData(String extraData) {
        List list = new LinkedList();
        String[] extraDataArr = extraData.split("#;#");
        if (extraDataArr.length == 2 && extraDataArr[1] != null) {
            String[] filtersArr = extraDataArr[1].split("@;@");
            for (int i = 0; i < filtersArr.length; i++) {
                KnowledgeResultFilter filter = KnowledgeResultFilter.createFilter(filtersArr[i]);
                if (filter != null) {
                    list.add(filter);
                }
            }

        }
        return (KnowledgeResultFilter[]) list.toArray(new KnowledgeResultFilter[list.size()]);
    }

    /**
     * Returns the text after the prefix up to the next [ or the end of the key. The skip past the
     * prefix is fixed at three characters, whatever the prefix length. For example, key
     * path[s:col1[t:2] with prefix [s: finds index 4 and the next [ at 11, giving col1. Returns
     * null when the prefix is absent.
     */
    public static String getSubKey(String analyzerKey, String subKeyPrefix) {
        int index = analyzerKey.indexOf(subKeyPrefix);
        if (index != -1) {
            int endIndex = analyzerKey.indexOf("[", index + 1);
            if (endIndex != -1) {
                return analyzerKey.substring(index + 3, endIndex);
            } else {
                return analyzerKey.substring(index + 3);
            }
        }
        return null;
    }

    /**
     * Pairs aggregation data with the time span it covers. The fields are package-private, and
     * this class reads and updates them both directly and through the accessors.
     */
    static class AggregationResultDataWrapper {
        AggregationResultData data;
        long startTime;
        long endTime;

        public AggregationResultDataWrapper() {

        }

        public AggregationResultDataWrapper(AggregationResultData data, long startTime, long endTime) {
            super();
            this.data = data;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public AggregationResultData getData() {
            return data;
        }

        public void setData(AggregationResultData data) {
            this.data = data;
        }

        public long getEndTime() {
            return endTime;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        public long getStartTime() {
            return startTime;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

    }

}
