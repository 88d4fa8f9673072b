/*
 * Turns a complex event's node data into a flow diagram model with a histogram attached to each
 * flow. Node events arrive one by one through updateWithNodeEvent and become Type/Name/Count rows
 * in a shared table, which init must create first. At doFinal, each configured view mode pulls
 * enrichment wrappers from the complex event, and those wrappers are grouped down to
 * maxNumOfNodes. Each flow then gets a histogram. A flow gets one "ALL" bar or scatter chart when
 * its wrappers do not overlap in time, when the flag is set, or when configuration asks for it.
 * Otherwise the flow gets one chart per name, filtered out of a grouped model that is built once
 * from the shared table. The finished model is stored in the UIDataModelManager under
 * CEP_NODE_FLOW_MODEL, and buildUiChartModel reuses that entry on later passes.
 */
package zalmerio.eye.search.ui.cep.drilldown.updaters;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventDataModel;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentAbstractValueWrapper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentValueMultiTimeWrapper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentValueTimeWrapper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentValueTimesWrapper;
import zalmerio.eye.search.context.cep.CEPFlowViewMode;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeEvent;
import zalmerio.eye.search.ui.cep.CEPEventChartUIDataModel;
import zalmerio.eye.search.ui.cep.CEPUIHelper;
import zalmerio.eye.search.ui.cep.CepEventChartDataInfo;
import zalmerio.eye.search.ui.cep.CepEventChartInfo;
import zalmerio.eye.search.ui.cep.drilldown.CEPNodeUIDataUpdater;
import zalmerio.eye.search.ui.cep.drilldown.models.CEPNodeFlowUIDataModel;
import zalmerio.eye.search.ui.model.data.UIDataModelManager;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.search.executers.trix.TrixUtil;
import zalmerio.middleware.bl.search.executers.trix.flow.DataModelForHistogram;
import zalmerio.middleware.bl.search.executers.trix.flow.TypeWrappersAndModelForChart;

public class CepNodeDiagramUIDataUpdater extends CEPNodeUIDataUpdater {

    /**
     * Key used both to store the flow model in the manager and to read it back in
     * buildUiChartModel; getKey returns it too.
     */
    public static final String CEP_NODE_FLOW_MODEL = SearchConstants.ContextPrefixes.getCepDrillDownViewKey("cepNodeFlowModel");

    /**
     * Each mode supplies the meta query used to pull data from events, plus the type and value
     * used to label rows and filter histograms.
     */
    protected Collection<CEPFlowViewMode> nodeViewModeWrappers;

    protected SearchDataResult searchDataResult;

    /**
     * Rows collected from node events (Type, Name, Count=1 per occurrence); stays null until init
     * runs, so init must come before any updateWithNodeEvent.
     */
    protected SearchResultTableDataModel tableDataModel;

    /**
     * Passed unchanged to TrixUtil.groupWrappersIfNeeded as the grouping limit; the constructor
     * always overwrites the -1 default.
     */
    protected int maxNumOfNodes = -1;

    /**
     * When true, every flow gets only the single "ALL" chart, and scatter charts are marked as not
     * drillable.
     */
    protected boolean buildOnlyAllChartForAll = false;

    public CepNodeDiagramUIDataUpdater(Collection<CEPFlowViewMode> nodeViewModeWrappers, SearchDataResult searchDataResult, int maxNumOfNodes) {
        this.nodeViewModeWrappers = nodeViewModeWrappers;
        this.searchDataResult = searchDataResult;
        this.maxNumOfNodes = maxNumOfNodes;
    }

    @Override
    public void init(UIDataModelManager dataModelManager, SearchResultComplexEventDataModel model) {
        // The base class is initialised before the table is replaced, so the table always starts
        // empty for each init call.
        super.init(dataModelManager, model);
        this.tableDataModel = new SearchResultTableDataModel();
        SearchDataMetaColumnInfo[] columns = {new SearchDataMetaColumnInfo("Type", "string", ""),
                new SearchDataMetaColumnInfo("Name", "string", ""),
                new SearchDataMetaColumnInfo("Count", "number", "")};
        this.tableDataModel.setMeta(columns);
    }

    @Override
    public void updateWithNodeEvent(SearchResultComplexEventDataModel model, SearchDataModelNodeEvent dataEvent) {
        super.updateWithNodeEvent(model, dataEvent);
        // A mode whose meta query finds nothing in this event adds no rows. Otherwise the value is
        // added with the event time, and plain strings inside it fall back to that time.
        for(CEPFlowViewMode flowWrapper : this.nodeViewModeWrappers) {
            Object data = dataEvent.getDataByMeta(flowWrapper.getMetaQuery());
            if (data == null) {
                continue;
            }
            includeInModel(flowWrapper.getValue(), data, this.tableDataModel, dataEvent.getTime());
        }


    }
    @Override
    public void doFinal(UIDataModelManager dataModelManager, SearchResultComplexEventDataModel model) {
        // The flow model is built and registered before the base class finishes, so it is already
        // in the manager when super.doFinal runs.
        CEPNodeFlowUIDataModel cepNodeDiagramModel = buildUiChartModel(dataModelManager, model);
        dataModelManager.setModel(CEP_NODE_FLOW_MODEL, cepNodeDiagramModel);

        super.doFinal(dataModelManager, model);
    }

    @Override
    public String getKey() {
        return CEP_NODE_FLOW_MODEL;
    }

    protected CEPNodeFlowUIDataModel buildUiChartModel(UIDataModelManager dataModelManager, SearchResultComplexEventDataModel model) {
        // If a model is already registered under the key it is updated in place; setFlows replaces
        // its flows rather than merging them.
        CEPNodeFlowUIDataModel cepNodeDiagramModel = (CEPNodeFlowUIDataModel) dataModelManager.getUIDataModel(CEP_NODE_FLOW_MODEL);
        if (cepNodeDiagramModel == null) {
            cepNodeDiagramModel = new CEPNodeFlowUIDataModel();
        }

        // update model here
        fillFlowUiModelFromComplexEvent(model, cepNodeDiagramModel);

        return cepNodeDiagramModel;
    }

    /**
     *
     * @param model the complex event
     * @return - the new ui flows model
     */
    public CEPNodeFlowUIDataModel fillFlowUiModelFromComplexEvent(SearchResultComplexEventDataModel model) {
        CEPNodeFlowUIDataModel ret = new CEPNodeFlowUIDataModel();
        fillFlowUiModelFromComplexEvent(model, ret);
        return ret;
    }

    private void fillFlowUiModelFromComplexEvent(SearchResultComplexEventDataModel model, CEPNodeFlowUIDataModel cepNodeDiagramModel) {
        SearchDataModelComplexEvent complexEvent = model.getComplexEvent();
        Map<CEPFlowViewMode, TypeWrappersAndModelForChart> flows = constructFlows(complexEvent);
        cepNodeDiagramModel.setFlows(flows);
    }

    private Map<CEPFlowViewMode, TypeWrappersAndModelForChart> constructFlows(SearchDataModelComplexEvent complexEvent) {
        // Flows are built first; histograms are then attached to the same
        // TypeWrappersAndModelForChart objects in place.
        Map<CEPFlowViewMode, TypeWrappersAndModelForChart> flows = constructInitialFlows(complexEvent);

        // constructs histograms for each flow
        buildHistogramsForFlows(flows);

        return flows;

    }

    /**
     * method for getting all the cep type flows or wrappers of the same complex event type
     */
    public Map<CEPFlowViewMode, TypeWrappersAndModelForChart> constructInitialFlows(SearchDataModelComplexEvent complexEvent) {
        // A HashMap, so flows come back in no defined order. Modes whose data is missing or cannot
        // be converted are left out of the map entirely.
        Map<CEPFlowViewMode, TypeWrappersAndModelForChart> wrappersAndTypeMap = new HashMap<>();
        for (CEPFlowViewMode cepFlowViewMode : this.nodeViewModeWrappers) {
            TypeWrappersAndModelForChart wrappersAndType = getDataFromCepForFlowWrapper(complexEvent, cepFlowViewMode);
            if (wrappersAndType == null) {
                continue;
            }
            wrappersAndTypeMap.put(cepFlowViewMode, wrappersAndType);
        }
        return wrappersAndTypeMap;

    }

    public TypeWrappersAndModelForChart getDataFromCepForFlowWrapper(SearchDataModelComplexEvent complexEvent, CEPFlowViewMode flowWrapper) {
        // Returns null in two cases: the complex event has no data for the mode's meta query, or
        // TrixUtil cannot turn that data into wrappers.
        Object data = complexEvent.getDataByMeta(flowWrapper.getMetaQuery());
        if (data == null) {
            return null;
        }
        Collection<EnrichmentAbstractValueWrapper<String>> wrappers = TrixUtil.getDataAsEnrichmentWrappersCollection(data);

        if (wrappers == null) {
            return null;
        }

        // group wrappers if needed, limited by the max number of nodes
        wrappers = TrixUtil.groupWrappersIfNeeded(wrappers, this.maxNumOfNodes);

        return new TypeWrappersAndModelForChart(flowWrapper, wrappers);
    }


    public void buildHistogramsForFlows(Map<CEPFlowViewMode, TypeWrappersAndModelForChart> flows) {
        // Any exception is logged and swallowed here. Flows processed before the failure keep
        // their histograms; the failing flow and the flows after it get none.
        try {

            // The setting is split on "|"; with the default it yields the single stage "dist
            // type,name", which builds the grouped model shared by multi-chart flows.
            String[] computationQueries = Configuration.getInstance().getPropertiesManager().getPropertyAsStringArray("searchUpdaters.CEPUpdaters.drilldown.histogram.initalQuery",
                    "dist type,name", "\\|");

            SearchResultDataModel initalGroupByModel = null;

            for(Map.Entry<CEPFlowViewMode, TypeWrappersAndModelForChart> entry : flows.entrySet()) {

                CEPFlowViewMode cepFlowViewMode = entry.getKey();
                TypeWrappersAndModelForChart modelForChart = entry.getValue();

                // && binds tighter than ||, so the single chart is used when both scatter settings
                // are true, or the flag is set, or the flow is one-directional. Example:
                // scatter=false, flag=false and non-overlapping wrappers still take the
                // single-chart path.
                if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchUpdaters.CEPUpdaters.drilldown.histogram.scatter", false)
                        && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchUpdaters.CEPUpdaters.drilldown.fullview.histogram.scatter", true)
                        || this.buildOnlyAllChartForAll
                        || isOneDirectionalFlow(modelForChart.getWrappers())) {
                    // a single chart for the whole flow
                    updateOneDirectionalBarChartForFlow(modelForChart);
                    continue;
                }

                if (initalGroupByModel == null) {
                    // computed once and shared by the remaining flows
                    initalGroupByModel = CEPUIHelper.computeOverTimeUsingFunction((SearchResultDataModel) this.tableDataModel.clone(), this.searchDataResult.clone(), computationQueries);
                    initalGroupByModel.setDataResult(this.searchDataResult.clone());
                }

                // Each multi-chart flow filters the shared grouped model by its own type and
                // names.
                updateDataModelForHistogram(initalGroupByModel, cepFlowViewMode, modelForChart);

            }

        } catch (Exception e) {
            log.error("Could not create histograms", e);
        }

    }

    private void updateDataModelForHistogram(SearchResultDataModel initalGroupByModel, CEPFlowViewMode key, TypeWrappersAndModelForChart modelForChart) throws Exception {
        // A flow without wrappers keeps whatever histogram it already had.
        if (modelForChart == null || modelForChart.getWrappers() == null) {
            return;
        }

        // Every "|" in the template becomes a placeholder before the type and names are
        // substituted. The later split then only separates the template's own stages, and any "|"
        // inside a substituted value stays literal.
        String qureyToRunOnResult = Configuration.getInstance().getPropertiesManager().getProperty("searchUpdaters.CEPUpdaters.drilldown.histogram.whereInterval",
                " where type = [TYPE] |  count | group by type , name [OTHER_QUERY_ADDITION]| interval auto")
                .replace("|", "[XPLG_SEPARATOR_PIPE]");

        Collection<EnrichmentAbstractValueWrapper<String>> wrappers = modelForChart.getWrappers();
        String type = key.getType();

        String othersQueryAddition = "";
        Set<String> notOthers = null;

        boolean hasOthers = false;

        // A multi-time wrapper only marks that an "others" bucket exists. Every other wrapper
        // contributes its value, quoted and escaped, to the set of named values.
        for (EnrichmentAbstractValueWrapper<String> wrapper : wrappers) {
            if (wrapper instanceof EnrichmentValueMultiTimeWrapper) {
                hasOthers  = true;
                continue;
            }
            if (notOthers == null) {
                notOthers = new HashSet<>();
            }
            // several levels of escaping
            notOthers.add("\\\"" + wrapper.getValue().replace("\"",  "\\\"") + "\\\"");
        }

        // The clause is added only when there is both an others bucket and at least one named
        // value. Example: names a, b give in eventquery format ("name != (\"a\" or \"b\")",
        // "others", "*", "*"), placed between the group by and the interval stages.
        if (hasOthers && CollectionUtils.isNotEmpty(notOthers)) {
            othersQueryAddition = "in eventquery format (\"name != ([NOT_OTHERS])\", \"others\", \"*\", \"*\") ".replace("[NOT_OTHERS]", String.join(" or ", notOthers));
        }

        try {
            qureyToRunOnResult = qureyToRunOnResult.replace("[TYPE]", type).replace("[OTHER_QUERY_ADDITION]", othersQueryAddition);

            String[] split = qureyToRunOnResult.split("\\[XPLG_SEPARATOR_PIPE]");
            // Runs on a clone of the shared grouped model, so each flow starts from the same
            // unfiltered input.
            SearchResultDataModel filteredModelByTypeOverTime = CEPUIHelper.computeOverTimeUsingFunction((SearchResultDataModel) initalGroupByModel.clone(), this.searchDataResult.clone(), split);

            filteredModelByTypeOverTime.setDataResult(this.searchDataResult.clone());
            DataModelForHistogram histogramByType = buildMultiHistogramPerFlow(wrappers, filteredModelByTypeOverTime);

            // save updated histograms
            modelForChart.setDataModelForHistograms(histogramByType);
        } catch (Exception e) {
            // The full substituted query is logged before rethrowing; the caller then stops
            // building histograms for the remaining flows.
            log.error("Could not build eventquery format for query = " + qureyToRunOnResult, e);
            throw e;
        }

    }

    /**
     * Bar-chart path: events are laid out in time order, one millisecond slot each, so the chart
     * shows their sequence rather than the real gaps between them. When the scatter setting is on,
     * the scatter variant is used instead.
     */
    private void updateOneDirectionalBarChartForFlow(TypeWrappersAndModelForChart modelForChart) throws Exception {
        if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchUpdaters.CEPUpdaters.drilldown.histogram.scatter", false)) {
            updateOneDirectionalBarChartForFlow0(modelForChart);
            return;
        }

        Collection<EnrichmentAbstractValueWrapper<String>> wrappers = modelForChart.getWrappers();
        try {

            SearchResultTableDataModel tableDataModel = new SearchResultTableDataModel();
            SearchDataMetaColumnInfo[] columns = { new SearchDataMetaColumnInfo("Name", "string", ""),
                    new SearchDataMetaColumnInfo("Count", "number", "")};
            tableDataModel.setMeta(columns);

            List<EnrichmentValueTimeWrapper<String>> flatWrappers = TrixUtil.getFlatEnrichmentValueWrappers(wrappers);

            // Values folded into an "others" wrapper, taken from the last multi-time wrapper in
            // the collection; each one found overwrites the previous set.
            Set<String> valuesUnderOthers = null;
            for (EnrichmentAbstractValueWrapper<String> wrapper : wrappers) {
                if (wrapper instanceof  EnrichmentValueMultiTimeWrapper<String>) {
                    EnrichmentValueMultiTimeWrapper<String> multiTimeWrapper = (EnrichmentValueMultiTimeWrapper<String>) wrapper;
                    valuesUnderOthers = multiTimeWrapper.getWrappers().stream()
                            .map(w -> w.getValue())
                            .collect(Collectors.toSet());

                }
            }
            // sort by time
            Collections.sort(flatWrappers, TrixUtil.wrapperComparator);

            // Needs at least one flattened wrapper after sorting; the first one gives the start of
            // the synthetic timeline.
            long startTime = flatWrappers.get(0).getTime();
            long endTime = flatWrappers.get(flatWrappers.size() - 1).getTime();

            // each element gets its own 1 millisecond slot
            long step = 1;
            // let's create table data model
            Map<String, Integer> valueToColorIndex = new HashMap<>();

            // Rows get consecutive synthetic times. Example: events at 100, 500 and 900 become
            // rows at 100, 101 and 102.
            long time = startTime;
            for (EnrichmentValueTimeWrapper<String> wrapper : flatWrappers) {
                SearchResultTableDataRow row = new SearchResultTableDataRow();

                String value = wrapper.getValue();

                // Values under others get index 0. Every other value gets an index in first-seen
                // order starting at 1, because size()+1 is computed before the insert. Example: x,
                // y, x gives 1, 2, 1.
                int colorIndex = valuesUnderOthers != null && valuesUnderOthers.contains(value) ? 0 : valueToColorIndex.computeIfAbsent(value, val -> valueToColorIndex.size() + 1);

                row.setData(new Object[]{value, colorIndex});
                row.setTime(time);
                time += step;

                tableDataModel.addRow(row);
            }

            // End becomes one past the last slot (103 in the example), replacing the last real
            // time read earlier.
            endTime = time;
            tableDataModel.setStartTime(startTime);
            tableDataModel.setEndTime(endTime);

            // The request is cloned and its bounds and step are reset to the synthetic range, so
            // the over-time computation lines up with the rows that were built.
            SearchDataResult clonedResult = this.searchDataResult.clone();
            SearchDataRequest clonedRequest = (SearchDataRequest) clonedResult.getRequest().clone();
            clonedResult.setRequest(clonedRequest);
            clonedRequest.setStartTime(startTime);
            clonedRequest.setEndTime(endTime);
            clonedRequest.setStep(step);

            String queryFormat = Configuration.getInstance().getPropertiesManager().getProperty("searchUpdaters.CEPUpdaters.drilldown.histogram.barChartQuery",
                    "dist name, count | sum count as count | group by name | interval [XPLG_STEP] milliseconds | sum count as count | interval [XPLG_STEP] milliseconds");

            // [XPLG_STEP] is filled with the step ("1" here) before the query is split into stages
            // on "|".
            String query = queryFormat.replace("[XPLG_STEP]", String.valueOf(step));

            SearchResultDataModel overTimeDataModel = CEPUIHelper.computeOverTimeUsingFunction(tableDataModel, clonedResult, query.split("\\|"));

            overTimeDataModel.setDataResult(clonedResult);

            // The computed model is cast to the over-time type; any other result type throws
            // ClassCastException, which is logged and rethrown below.
            SearchResultOverTimeDataModel overtimeModel = (SearchResultOverTimeDataModel) overTimeDataModel;

            System.out.println("overTimeDataModel - " + overtimeModel.getSlots().get(0));

            CEPEventChartUIDataModel chartModel = new CEPEventChartUIDataModel();
            chartModel.setChartDataModel(overTimeDataModel);
            // The chart data uses the cloned result with synthetic bounds, while the chart model
            // keeps the updater's original search result.
            chartModel.setSearchDataResult(searchDataResult);
            chartModel.setBarchart(true);

            Map<String, CEPEventChartUIDataModel> nameToHistogram = new HashMap<>();

            // Only one histogram exists for this flow, stored under the ALL key.
            nameToHistogram.put(DataModelForHistogram.ALL, chartModel);

            // save updated histograms
            modelForChart.setDataModelForHistograms(new DataModelForHistogram(nameToHistogram));
        } catch (Exception e) {
            log.error("Could not create model for on histogram ", e);
            throw e;
        }


    }

    /**
     * Scatter path: events keep their real order and spacing, and each event's time is mapped into
     * one of splitDivider buckets unless useTime is set.
     */
    private void updateOneDirectionalBarChartForFlow0(TypeWrappersAndModelForChart modelForChart) throws Exception {

        Collection<EnrichmentAbstractValueWrapper<String>> wrappers = modelForChart.getWrappers();
        try {

            SearchResultTableDataModel tableDataModel = new SearchResultTableDataModel();
            SearchDataMetaColumnInfo[] columns = { new SearchDataMetaColumnInfo("Name", "string", ""),
                    new SearchDataMetaColumnInfo("Count", "number", "")};
            tableDataModel.setMeta(columns);

            List<EnrichmentValueTimeWrapper<String>> flatWrappers = TrixUtil.getFlatEnrichmentValueWrappers(wrappers);

            Set<String> valuesUnderOthers = null;
            for (EnrichmentAbstractValueWrapper<String> wrapper : wrappers) {
                if (wrapper instanceof  EnrichmentValueMultiTimeWrapper<String>) {
                    EnrichmentValueMultiTimeWrapper<String> multiTimeWrapper = (EnrichmentValueMultiTimeWrapper<String>) wrapper;
                    valuesUnderOthers = multiTimeWrapper.getWrappers().stream()
                            .map(w -> w.getValue())
                            .collect(Collectors.toSet());

                }
            }
            // sort by time
            Collections.sort(flatWrappers, TrixUtil.wrapperComparator);

            long startTime = flatWrappers.get(0).getTime();
            long endTime = flatWrappers.get(flatWrappers.size() - 1).getTime();

            // "max" or "avg" takes that duration from the flow and uses it as a minimum span, so
            // short flows are drawn on the same scale as typical ones; any other value leaves the
            // span unchanged.
            String relationDurationTypeToOther = Configuration.getInstance().getPropertiesManager().getProperty("searchUpdaters.CEPUpdaters.drilldown.histogram.scatter.relationDurationTypeToOther",
                    "");

            long durationRelative = 0;
            if (StringUtil.isNotEmpty(relationDurationTypeToOther)) {
                // can be max or avg
                if (relationDurationTypeToOther.equalsIgnoreCase("max") && modelForChart.getMaxDuration() > 0) {
                    durationRelative = modelForChart.getMaxDuration();
                }
                if (relationDurationTypeToOther.equalsIgnoreCase("avg") && modelForChart.getAverageDuration() > 0) {
                    durationRelative = modelForChart.getAverageDuration();
                }
            }

            // Example: start 1000, end 1200, average duration 500 gives end 1500. A range that is
            // already longer is never shortened.
            if (durationRelative > 0 && endTime - startTime < durationRelative) {
                endTime = startTime + durationRelative;
            }


            long step = 1;

            int splitDivider = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("searchUpdaters.CEPUpdaters.drilldown.histogram.scatter.divider", 100);

            boolean useTime = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchUpdaters.CEPUpdaters.drilldown.histogram.scatter.useTime", false);
            // Integer division; a span shorter than the divider gives 0, which is raised to 1.
            // Example: span 50 with divider 100 gives step 1.
            step = (endTime - startTime ) / splitDivider;

            if (step < 1) {
                step = 1;
            }

            // The same division as a double, used for bucketing so that spans smaller than the
            // divider still spread over the buckets (50/100 = 0.5).
            double dStep = (endTime - startTime )/ (double) splitDivider;

            // let's create table data model
            Map<String, Integer> valueToColorIndex = new HashMap<>();

            long time = startTime;
            for (EnrichmentValueTimeWrapper<String> wrapper : flatWrappers) {
                SearchResultTableDataRow row = new SearchResultTableDataRow();

                String value = wrapper.getValue();

                boolean isOther = valuesUnderOthers != null && valuesUnderOthers.contains(value);

                // Other values share the index wrappers.size(), for example 4 when there are four
                // wrappers; the rest count up from 1 in first-seen order.
                int colorIndex = isOther ? wrappers.size() : valueToColorIndex.computeIfAbsent(value, val -> valueToColorIndex.size() + 1);

                if (isOther) {
                    // values under others are shown as a single Other entry
                    value = "Other";
                }

                time = wrapper.getTime() ;
                if (!useTime) {
                    // index of the split slot instead of the real time
                    time = (int)((time - startTime) / dStep) + 1;
                }

                row.setData(new Object[]{value, colorIndex});
                row.setTime(time);

                tableDataModel.addRow(row);
            }

            // The real start, end, step and bucket width are kept here before the range is
            // rewritten below, so the chart can map slots back to time.
            CepEventChartDataInfo dataInfo = new CepEventChartDataInfo();
            dataInfo.setStartTime(startTime);
            dataInfo.setEndTime(endTime);
            dataInfo.setStep(step);
            dataInfo.setSplitStep(dStep);

            // Slot mode uses the range 0 to splitDivider+2 with step 1, which covers the highest
            // slot index, splitDivider+1. Time mode extends the end by one step so the last event
            // falls inside the range.
            if (!useTime) {
                startTime = 0;
                endTime = splitDivider + 2;
                step = 1;
            } else {
                endTime = endTime + step;

                if (endTime == startTime) {
                    endTime = startTime + 1;
                }
            }


            tableDataModel.setStartTime(startTime);
            tableDataModel.setEndTime(endTime);


            SearchDataResult clonedResult = this.searchDataResult.clone();
            SearchDataRequest clonedRequest = (SearchDataRequest) clonedResult.getRequest().clone();
            clonedResult.setRequest(clonedRequest);
            clonedRequest.setStartTime(startTime);
            clonedRequest.setEndTime(endTime);
            clonedRequest.setStep(step);


            String queryFormat = Configuration.getInstance().getPropertiesManager().getProperty("searchUpdaters.CEPUpdaters.drilldown.histogram.scatterChartQuery",
                    "dist name, count | max count as index , count | group by name | interval [XPLG_STEP] milliseconds | order by index");

            // Same placeholder substitution and "|" split as the bar chart, but with the scatter
            // query.
            String query = queryFormat.replace("[XPLG_STEP]", String.valueOf(step));

            SearchResultDataModel overTimeDataModel = CEPUIHelper.computeOverTimeUsingFunction(tableDataModel, clonedResult, query.split("\\|"));

            overTimeDataModel.setDataResult(clonedResult);

            CepEventChartInfo chartInfo = new CepEventChartInfo();
            // Drilldown is offered only when the updater is not limited to single charts.
            chartInfo.setDrilldown(!this.buildOnlyAllChartForAll);
            chartInfo.setDataInfo(dataInfo);

            CEPEventChartUIDataModel chartModel = new CEPEventChartUIDataModel();
            chartModel.setChartDataModel(overTimeDataModel);
            chartModel.setSearchDataResult(searchDataResult);
            chartModel.setBarchart(true);
            chartModel.setInfo(chartInfo);

            Map<String, CEPEventChartUIDataModel> nameToHistogram = new HashMap<>();

            nameToHistogram.put(DataModelForHistogram.ALL, chartModel);

            // save updated histograms
            modelForChart.setDataModelForHistograms(new DataModelForHistogram(nameToHistogram));
        } catch (Exception e) {
            log.error("Could not create model for on histogram ", e);
            throw e;
        }

    }

    /**
     * True when the wrappers, ordered by TrixUtil.wrapperComparator, never start before the
     * previous one's last time. Example: 10..20 then 20..25 is true, but 10..20 then 15..30 is
     * false. An empty collection is true.
     */
    private boolean isOneDirectionalFlow(Collection<EnrichmentAbstractValueWrapper<String>> wrappers) {
        // a single item is not treated as one directional
        if (wrappers.size() == 1) {
            return false;
        }
        // Null wrappers and wrappers with null values are dropped before the check; the size test
        // above counts them.
        List<EnrichmentAbstractValueWrapper<String>> wrappersByMinTime = wrappers.stream().filter(w -> w != null && w.getValue() != null).sorted(TrixUtil.wrapperComparator).toList();

        for (int i = 1; i < wrappersByMinTime.size(); i++) {
            if (TrixUtil.getTimeFromWrapper(wrappersByMinTime.get(i)) < TrixUtil.getLastTimeFromWrapper(wrappersByMinTime.get(i - 1))) {
                return false;
            }
        }

        return true;
    }

    /**
     * method for building histograms for one flow
     * @param wrappers
     * @param filteredModelByTypeOverTime
     * @return histograms by name, one per wrapper value and one for the others wrapper if present
     * @throws Exception
     */
    protected DataModelForHistogram buildMultiHistogramPerFlow(Collection<EnrichmentAbstractValueWrapper<String>> wrappers, SearchResultDataModel filteredModelByTypeOverTime) throws Exception {
        // The others chart is queried with every named value, so it covers whatever the named
        // charts do not. A failed query stores a null chart under its name.
        Map<String, CEPEventChartUIDataModel> nameToHistogram = new HashMap<>();

        Set<String> notOthers = new HashSet<>();
        EnrichmentValueMultiTimeWrapper<String> othersEnrichment = null;

        // [NAME] sits inside quotes in the default template, so each call filters on a single
        // exact name.
        String qureyToRunOnResult = Configuration.getInstance().getPropertiesManager().getProperty("searchUpdaters.CEPUpdaters.drilldown.histogram.finalwhere",
                " where name = \"[NAME]\" | sum count as count | group by name | interval auto");

        for (EnrichmentAbstractValueWrapper<String> wrapper : wrappers) {
            boolean isOthers = wrapper instanceof EnrichmentValueMultiTimeWrapper;
            if (isOthers) {
                // Only the last multi-time wrapper found is used for the others chart.
                othersEnrichment = (EnrichmentValueMultiTimeWrapper) wrapper;
                continue;
            }

            String name = wrapper.getValue();
            notOthers.add(name);

            CEPEventChartUIDataModel chartModel = getOvertimeChartForHistogram(qureyToRunOnResult, name, filteredModelByTypeOverTime);

            nameToHistogram.put(name, chartModel);

        }

        if (othersEnrichment != null) {
            // compile others fields

            String qureyToRunOnResultForOthers = Configuration.getInstance().getPropertiesManager().getProperty("searchUpdaters.CEPUpdaters.drilldown.histogram.others.finalwhere",
                    " where name != ([NAME]) | sum count as count | group by name | interval auto");

            // Example: names a and b give "a" or "b", which fills the parentheses of the others
            // template. These names are quoted without any escaping.
            String name = notOthers.stream().map(s -> "\"" + s + "\"").collect(Collectors.joining(" or "));

            CEPEventChartUIDataModel chartModel = getOvertimeChartForHistogram(qureyToRunOnResultForOthers, name, filteredModelByTypeOverTime);

            // The others chart is stored under the multi-time wrapper's own value.
            nameToHistogram.put(othersEnrichment.getValue(), chartModel);
        }


        return new DataModelForHistogram(nameToHistogram);
    }

    /**
     * Pipes become a placeholder before [NAME] is inserted, so "|" inside a name does not split
     * the query. Any failure returns null instead of throwing.
     */
    private CEPEventChartUIDataModel getOvertimeChartForHistogram(String queryToExecute, String name, SearchResultDataModel filteredModelByTypeOverTime) {
        try {
            String[] split = queryToExecute.replace("|", "XPLG_PIPE_SEP").replace("[NAME]", name).split("XPLG_PIPE_SEP");

            SearchDataResult clonedSearchDataResult = this.searchDataResult.clone();
            // The caller's model is given a fresh result clone here, so every chart built from it
            // changes the model that was passed in.
            filteredModelByTypeOverTime.setDataResult(clonedSearchDataResult);

            if (filteredModelByTypeOverTime instanceof SearchResultOverTimeDataModel) {
                // Over-time results are turned back into a table first, so the per-name query runs
                // on table rows.
                filteredModelByTypeOverTime = ((SearchResultOverTimeDataModel) filteredModelByTypeOverTime).convertOverTimeToTableDataModel();
            }

            SearchResultDataModel filteredModelByTypeOverTimeForName = CEPUIHelper.computeOverTimeUsingFunction( filteredModelByTypeOverTime, clonedSearchDataResult, split);

            CEPEventChartUIDataModel chartModel = new CEPEventChartUIDataModel();
            chartModel.setSearchDataResult(clonedSearchDataResult);
            chartModel.setChartDataModel(filteredModelByTypeOverTimeForName);
            return chartModel;
        } catch (Exception e) {
            // no chart for this name
        }

        return null;
    }

    /**
     * Public entry that adds rows to the shared table with fallback time -1.
     */
    public void includeInModel(String type, Object data) {
        includeInModel(type, data, this.tableDataModel, -1);
    }

    /**
     * Every row counts 1. A plain string takes timeOfEvent; a time wrapper uses its own time; a
     * times wrapper adds one row per time. Arrays, collections and multi-time wrappers recurse
     * with the same fallback time. Any other type adds nothing and prints a message.
     */
    protected void includeInModel(String type, Object data, SearchResultTableDataModel tableDataModel, long timeOfEvent) {
        if (data instanceof String) {
            SearchResultTableDataRow row = new SearchResultTableDataRow();
            row.setData(new Object[]{type, (String)data, 1});
            row.setTime(timeOfEvent);
            tableDataModel.addRow(row);
        } else if (data instanceof EnrichmentValueTimeWrapper<?>) {
            EnrichmentValueTimeWrapper<?> timeWrapper = (EnrichmentValueTimeWrapper<?>) data;
            SearchResultTableDataRow row = new SearchResultTableDataRow();
            row.setData(new Object[]{type, timeWrapper.getValue(), 1});
            row.setTime(timeWrapper.getTime());
            tableDataModel.addRow(row);
        } else if (data instanceof EnrichmentValueTimesWrapper<?>) {
            EnrichmentValueTimesWrapper<?> timesWrapper = (EnrichmentValueTimesWrapper<?>) data;
            for (Long time : timesWrapper.getTimes()) {
                SearchResultTableDataRow row = new SearchResultTableDataRow();
                row.setData(new Object[]{type, timesWrapper.getValue(), 1});
                row.setTime(time);
                tableDataModel.addRow(row);
            }

        } else if (data instanceof String[]) {
            String[] wrappersArray = (String[]) data;
            for (Object wrapper : wrappersArray) {
                includeInModel(type, wrapper, tableDataModel, timeOfEvent);
            }
        } else if (data instanceof Collection) {
            Collection<Object> wrappersList = (Collection<Object>) data;
            for (Object wrapper : wrappersList) {
                includeInModel(type, wrapper, tableDataModel, timeOfEvent);
            }
        } else if (data instanceof EnrichmentValueMultiTimeWrapper) {
            EnrichmentValueMultiTimeWrapper<?> multiTimeWrapper = (EnrichmentValueMultiTimeWrapper<?>) data;
            for (Object wrapper : multiTimeWrapper.getWrappers()) {
                includeInModel(type, wrapper, tableDataModel, timeOfEvent);
            }
        } else {
            System.out.println("unexpected type was encountered at zalmerio/eye/search/ui/cep/drilldown/updaters/CepNodeDiagramUIDataUpdater.java:143");
        }
    }

    /**
     * Read while histograms are built, so it must be set before doFinal to take effect.
     */
    public void setBuildOnlyAllChartForAll(boolean buildOnlyAllChartForAll) {
        this.buildOnlyAllChartForAll = buildOnlyAllChartForAll;
    }
}
