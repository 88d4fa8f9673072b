/*
 * Static helpers for complex-event flow views: they read start and end times from enrichment value
 * wrappers, turn raw meta data into wrapper collections, cap a wrapper list by folding the latest
 * ones into a single "others" wrapper, flatten nested wrappers, and pull enrichment info and node
 * limits out of a SearchModel. getWrappersFromModel chains them: it reads data by the view mode's
 * meta query, converts it with getDataAsEnrichmentWrappersCollection, then groups it with
 * groupWrappersIfNeeded under the drill-down node limit. Both grouping and sorting rely on
 * wrapperComparator, which orders by getTimeFromWrapper. HIGHLIGHTS_FORMAT is built once when the
 * class initializes and is shared by the two formatting methods.
 */
package zalmerio.middleware.bl.search.executers.trix;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventsModel;
import zalmerio.eye.search.computation.function.complexevent.enrichment.MetaDataEnrichment;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentAbstractValueWrapper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentValueMultiTimeWrapper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentValueTimeWrapper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentValueTimesWrapper;
import zalmerio.eye.search.context.SearchUIInputLazyLoadingValueQueryReplaceContext;
import zalmerio.eye.search.context.cep.CEPEventsUIViewUserPrefs;
import zalmerio.eye.search.context.cep.CEPFlowViewMode;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.search.data.format.units.UnitSearchDataFormat;
import zalmerio.eye.search.data.format.units.UnitSearchDataFormatResult;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventInfo;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.ui.cep.CEPMetaInputFiltersDataModel;
import zalmerio.eye.search.ui.cep.drilldown.CEPEventUIDataModel;
import zalmerio.eye.search.ui.cep.drilldown.models.CEPNodeFlowUIDataModel;
import zalmerio.eye.search.ui.cep.drilldown.updaters.CepNodeDiagramUIDataUpdater;
import zalmerio.eye.site.widgets.gadgets.GadgetsHelper;
import zalmerio.eye.site.widgets.view.common.uiinputs.types.list.WidgetsViewUIInputDataList;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.search.executers.trix.flow.TypeWrappersAndModelForChart;

public class TrixUtil {

    /**
     * to support potential types of values,
     * EnrichmentAbstractValueWrapper  can be EnrichmentValueTimesWrapper, EnrichmentValueTimeWrapper or
     * EnrichmentValueMultiTimeWrapper
     */
    public static long getTimeFromWrapper(EnrichmentAbstractValueWrapper<String> w) {
        // A times wrapper reports its computed start time, and a single-time wrapper reports its
        // one time.
        if (w instanceof EnrichmentValueTimesWrapper<String> timesWrapper) {
            return timesWrapper.calcStartTime();
        } else if (w instanceof EnrichmentValueTimeWrapper) {
            return ((EnrichmentValueTimeWrapper)w).getTime();
        } else {
            // Any other wrapper is cast to a multi-time wrapper, and the start of its first nested
            // wrapper in iteration order is used, recursively; this is not the minimum unless the
            // nested wrappers are sorted, and an empty nested collection throws
            // NoSuchElementException.
            return getTimeFromWrapper((EnrichmentAbstractValueWrapper<String>) ((EnrichmentValueMultiTimeWrapper) w).getWrappers().iterator().next());
        }
    }

    /**
     * to support potential types of values,
     * EnrichmentAbstractValueWrapper  can be EnrichmentValueTimesWrapper, EnrichmentValueTimeWrapper or
     * EnrichmentValueMultiTimeWrapper
     */
    public static long getLastTimeFromWrapper(EnrichmentAbstractValueWrapper<String> w) {
        if (w instanceof EnrichmentValueTimesWrapper<String> timesWrapper) {
            return timesWrapper.calcEndTime();
        } else if (w instanceof EnrichmentValueTimeWrapper) {
            return ((EnrichmentValueTimeWrapper)w).getTime();
        } else {
            // Starting at -1 means an empty multi wrapper yields -1; otherwise this is the largest
            // end time among the nested wrappers, recursing through nested multi wrappers. For
            // example, nested end times of 5 and 9 give 9.
            long last = -1;
            for (EnrichmentAbstractValueWrapper<String> wrapper : ((EnrichmentValueMultiTimeWrapper<String>) w).getWrappers()) {
                last = Math.max(last, getLastTimeFromWrapper(wrapper));
            }
            return last;
        }
    }

    /**
     * Orders wrappers by ascending start time; for example, starts of 100 and 40 compare positive,
     * so the wrapper starting at 40 sorts first.
     */
    public static Comparator<EnrichmentAbstractValueWrapper<String>> wrapperComparator = (w1, w2) -> {
        long l1 = getTimeFromWrapper(w1);
        long l2 = getTimeFromWrapper(w2);

        return Long.compare(l1, l2);
    };

    /**
     * Stays null if building or initializing the configured format failed.
     */
    public static SearchDataFormat HIGHLIGHTS_FORMAT = createSummaryHighlightsFormatter();

    public static Object getFormattedValue(Object value) {

        // Without a formatter the raw value comes back unchanged; otherwise format is called with
        // a null second argument.
        if (HIGHLIGHTS_FORMAT == null) {
            return value;
        } else {
            return HIGHLIGHTS_FORMAT.format(value, null);
        }
    }

    public static UnitSearchDataFormatResult getFormattedStructure(Object value) {
        // A structured result exists only for unit formats; a null HIGHLIGHTS_FORMAT also fails
        // the instanceof test and gives null.
        if (HIGHLIGHTS_FORMAT instanceof UnitSearchDataFormat unitSearchDataFormat) {
            return unitSearchDataFormat.formatAsStructure(value,null);
        } else {
            return null;
        }
    }

    private static SearchDataFormat createSummaryHighlightsFormatter() {
        // The format type defaults to "time" and the decimal pattern to "#.##" when the properties
        // are absent.
        String formatHighlightsType = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.view.summary.formatType", "time");
        String formatHighlightsDecimalFormat = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.view.summary.decimalFormat", "#.##");
        SearchDataFormat format = GadgetsHelper.createDataFormat(formatHighlightsType, "");

        // The decimal pattern applies only to unit formats, and it is set before init so init sees
        // it; the DecimalFormat constructor runs outside the try below.
        if (format instanceof UnitSearchDataFormat unitFormat) {
            if (StringUtil.isNotEmpty(formatHighlightsDecimalFormat)) {
                unitFormat.setDecFormat(new DecimalFormat(formatHighlightsDecimalFormat));
            }
        }
        // If init throws, including the NullPointerException raised when createDataFormat returned
        // null, the formatter becomes null, so getFormattedValue passes values through and
        // getFormattedStructure returns null.
        try {
            format.init();
        } catch (Exception e) {
            format = null;
        }
        return format;
    }

    public static Collection<EnrichmentAbstractValueWrapper<String>> getDataAsEnrichmentWrappersCollection(Object obj) {
        // Only the first element decides the branch. A collection whose first element is a String
        // has every element wrapped through String.valueOf into single-time wrappers. Any other
        // non-empty collection is returned as is through an unchecked cast. An empty collection
        // matches no branch and yields null.
        if ((obj instanceof Collection<?> objs) && (!objs.isEmpty())) {
            if (objs.iterator().next() instanceof String) {
                return objs.stream().map(s -> new EnrichmentValueTimeWrapper<>(String.valueOf(s))).collect(Collectors.toList());
            } else {
                return (Collection<EnrichmentAbstractValueWrapper<String>>) objs;
            }
        } else if (obj instanceof EnrichmentAbstractValueWrapper<?> enrichmentAbstractValueWrapper) {
            // A single wrapper or a string becomes a one-element list from Arrays.asList, which
            // can be sorted in place but not resized.
            return Arrays.asList((EnrichmentAbstractValueWrapper<String>) enrichmentAbstractValueWrapper);
        } else if(obj instanceof String objStr)
        {
            return Arrays.asList(new EnrichmentValueTimeWrapper<>(objStr));
        } else {
            // Null or any other type yields null, which groupWrappersIfNeeded returns unchanged.
            return null;
        }

    }

    /**
     * Collects the distinct values stored under metaKey into a set; the result is null when the
     * map or the key's entry is absent, and an empty set when the entry is empty.
     */
    public static Collection<String> getAllValuesForMetaKey(CEPMetaInputFiltersDataModel uiDataModel, String metaKey) {
        Collection<String> selectedValues = null;
        Map<String, Collection<EnrichmentAbstractValueWrapper<String>>> metaKeyToValues = uiDataModel.getMetaKeyToValues();
        if (metaKeyToValues != null) {
            Collection<EnrichmentAbstractValueWrapper<String>> enrichmentAbstractValueWrappers = metaKeyToValues.get(metaKey);
            if (enrichmentAbstractValueWrappers != null) {
                selectedValues = enrichmentAbstractValueWrappers.stream().map(EnrichmentAbstractValueWrapper::getValue).collect(Collectors.toSet());
            }
        }
        return selectedValues;
    }

    public static List<WidgetsViewUIInputDataList.ListEntry> updateMultiSelectListUIInput(SearchUIInputLazyLoadingValueQueryReplaceContext<List<WidgetsViewUIInputDataList.ListEntry>> searchContext, String dataFilter) {
        // Entries in the context's list are updated in place and that same list is returned; the
        // result is null when the context or its list is null or empty, or when no UI input
        // matches dataFilter.
        if (searchContext != null && !CollectionUtils.isEmpty(searchContext.getObj())) {

            WidgetsViewUIInputDataList selectedListEntries = UserAppsManagerHelper
                    .getFirstViewUIInputData(dataFilter, WidgetsViewUIInputDataList.class);

            if (selectedListEntries == null) {
                return null;
            }
            Set<String> selectedValues = null;
            // A null selected list clears every entry; an empty selected list clears them as well,
            // because contains is always false.
            boolean hasSelected = selectedListEntries.getSelectedListEntries() != null;
            if (hasSelected) {
                selectedValues = selectedListEntries
                        .getSelectedListEntries()
                        .stream()
                        .map(WidgetsViewUIInputDataList.ListEntry::getValue)
                        .collect(Collectors.toSet());
            }

            List<WidgetsViewUIInputDataList.ListEntry> entries = searchContext.getObj();
            for (WidgetsViewUIInputDataList.ListEntry entry : entries) {
                if (!hasSelected) {
                    entry.setSelected(false);
                } else {
                    entry.setSelected(selectedValues.contains(entry.getValue()));
                }
            }
            return entries;
        } else {
            return null;
        }
    }

    /**
     * @returns null if there is no model
     */
    public static MetaDataEnrichment getMetaDataEnrichment(SearchModel searchModel) {
        // Walks current result, then table data model, then data model, and returns enrichment
        // only when the data model is a complex events model whose transaction info is a
        // ComplexEventInfo; any missing link gives null, but searchModel itself must be non-null.
        MetaDataEnrichment metaDataEnrichment = null;
        SearchResult currentResult = searchModel.getCurrentResult();
        if (currentResult != null) {
            if (currentResult.getTableDataModel() != null) {
                SearchResultDataModel dataModel = currentResult.getTableDataModel().getDataModel();
                if (dataModel != null) {
                    if (dataModel instanceof SearchResultComplexEventsModel searchResultComplexEventsModel) {
                        if (searchResultComplexEventsModel.getTransactionInfo() instanceof ComplexEventInfo complexEventInfo) {
                            metaDataEnrichment = complexEventInfo.getMetaDataEnrichment();
                        }
                    }
                }
            }
        }
        return metaDataEnrichment;
    }

    /**
     * @returns null if there is no model
     */
    public static ComplexEventInfo getComplexEventInfo(SearchModel searchModel) {
        // The same walk as getMetaDataEnrichment, returning the ComplexEventInfo itself instead of
        // its enrichment.
        SearchResult currentResult = searchModel.getCurrentResult();
        if (currentResult != null) {
            if (currentResult.getTableDataModel() != null) {
                SearchResultDataModel dataModel = currentResult.getTableDataModel().getDataModel();
                if (dataModel != null) {
                    if (dataModel instanceof SearchResultComplexEventsModel searchResultComplexEventsModel) {
                        if (searchResultComplexEventsModel.getTransactionInfo() instanceof ComplexEventInfo complexEventInfo) {
                            return complexEventInfo;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sorts the wrappers by their first time; if there are more than nodesLimit-1 of them,
     * the ones beyond the limit are grouped into a single "others" wrapper.
     */
    public static Collection<EnrichmentAbstractValueWrapper<String>> groupWrappersIfNeeded(Collection<EnrichmentAbstractValueWrapper<String>> wrappers, int nodesLimit) {
        // The limit includes the "others" slot. For example, a nodesLimit of 5 with 8 wrappers
        // keeps the 4 earliest and folds 4 into others, giving 5 nodes.
        nodesLimit--; //in order to add "others" node
        // Grouping is skipped when configuration turns it off, when the original limit is 1 or
        // less (including -1 from getMaxNumOfNodesForCepFlow), when wrappers is null, or when the
        // count already fits.
        boolean createOthersNode = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.cep.createOthersNode", true);
        if (createOthersNode && nodesLimit > 0 && wrappers != null && wrappers.size() > nodesLimit) {
            List<EnrichmentAbstractValueWrapper<String>> newWrappers;
            // A List argument is sorted in place, so the caller's list is reordered; other
            // collections are copied before sorting.
            if (wrappers instanceof List) {
                Collections.sort((List) wrappers, wrapperComparator);
            } else {
                ArrayList<EnrichmentAbstractValueWrapper<String>> tmpWrappers = new ArrayList<>(wrappers);
                Collections.sort(tmpWrappers, wrapperComparator);
                wrappers = tmpWrappers;
            }

            newWrappers = new ArrayList<>();
            int count = 0;
            Iterator<EnrichmentAbstractValueWrapper<String>> iterator = wrappers.iterator();
            while (iterator.hasNext()) {
                EnrichmentAbstractValueWrapper<String> wrapper = iterator.next();
                newWrappers.add(wrapper);

                count++;
                // Keeps the nodesLimit earliest-starting wrappers.
                if (count >= nodesLimit) {
                    break;
                }
            }
            EnrichmentValueMultiTimeWrapper<String> others = null;
            // Because the size exceeds nodesLimit, at least one wrapper remains here, so the
            // others wrapper is always created in this branch and holds the latest-starting
            // wrappers in sorted order.
            while (iterator.hasNext()) {
                if(others == null)
                {
                    others = new EnrichmentValueMultiTimeWrapper<>();
                    others.setValue(EnrichmentAbstractValueWrapper.OTHERS);
                }
                others.addWrapper(iterator.next());
            }
            if(others != null)
            {
                newWrappers.add(others);
            }
            // The others wrapper's start time is that of its first nested wrapper, the earliest
            // leftover, so it sorts after or level with every kept wrapper.
            Collections.sort(newWrappers, wrapperComparator);

            return newWrappers;
        } else {
            // Without grouping, a list is sorted in place and a set is replaced by a sorted
            // unmodifiable list; null and other collection types come back untouched.
            if (wrappers instanceof List) {
                Collections.sort((List) wrappers, wrapperComparator);
            } else if (wrappers instanceof Set<EnrichmentAbstractValueWrapper<String>> setOfWrappers) {
                wrappers = setOfWrappers.stream().sorted(wrapperComparator).toList();
            }
            return wrappers;
        }
    }

    public static int getNumOfWrappers(Collection<EnrichmentAbstractValueWrapper<String>> wrappers) {
        // Counts only one level deep: a multi wrapper counts its direct nested wrappers and
        // anything else counts 1, so two plain wrappers plus an others wrapper holding 4 give 6.
        // The argument must be non-null.
        return wrappers.stream().mapToInt(w -> w instanceof EnrichmentValueMultiTimeWrapper<String> multiTimeWrapper ? multiTimeWrapper.getWrappers().size() : 1).sum();
    }

    /**
     * returns -1 if the value could not be read
     */
    public static int getMaxNumOfNodesForCepFlow(SearchModel searchModel) {
        // Uses the collapsed-view limit.
        return getMaxNumOfNodesForCepFlow(searchModel, true);
    }

    /**
     * returns -1 if the value could not be read
     */
    public static int getMaxNumOfNodesForCepFlow(SearchModel searchModel, boolean isCollapsedView) {
        int maxNumOfNodes = -1;
        try {
            CEPEventsUIViewUserPrefs cepEventsUIViewPrefs = searchModel.getContext().getUIViewContext().getCEPEventsUIViewPrefs();
            // Any exception along the context chain, such as a null context or null prefs, leaves
            // -1.
            maxNumOfNodes = isCollapsedView ? cepEventsUIViewPrefs.getMaxCollapsedViewNodes() : cepEventsUIViewPrefs.getMaxDrillDownViewNodes();
        } catch (Exception e) {
            maxNumOfNodes = -1;
        }
        return maxNumOfNodes;
    }


    public static CEPNodeFlowUIDataModel calculateFlowUiDataModelForCep(SearchDataModelComplexEvent complexEvent, List<CEPFlowViewMode> defaultFlowWrappers, int maxNumOfNodes) {
        // The updater gets a null second argument and builds one flow per view mode from the
        // complex event; these are wrapped in a new UI data model.
        CepNodeDiagramUIDataUpdater updater = new CepNodeDiagramUIDataUpdater(defaultFlowWrappers, null, maxNumOfNodes);
        Map<CEPFlowViewMode, TypeWrappersAndModelForChart> flows = updater.constructInitialFlows(complexEvent);
        return new CEPNodeFlowUIDataModel(flows);
    }

    /**
     * flattens wrappers, including nested multi wrappers, into a list of single-time wrappers
     */
    public static List<EnrichmentValueTimeWrapper<String>> getFlatEnrichmentValueWrappers(Collection<EnrichmentAbstractValueWrapper<String>> wrappers) {
        ArrayList<EnrichmentValueTimeWrapper<String>> newWrappers = new ArrayList<>();
        // The private overload appends into this single list, so recursion through nested wrappers
        // shares one output.
        getFlatEnrichmentValueWrappers(wrappers, newWrappers);
        return newWrappers;
    }


    private static void getFlatEnrichmentValueWrappers(Collection<EnrichmentAbstractValueWrapper<String>> wrappers, List<EnrichmentValueTimeWrapper<String>> newWrappers) {

        for (EnrichmentAbstractValueWrapper<String> wrapper : wrappers) {
            // A times wrapper expands into one single-time wrapper per time, each sharing its
            // value; multi wrappers recurse to any depth, and other wrapper types are skipped.
            if (wrapper instanceof EnrichmentValueTimeWrapper<String> timeWrapper) {
                newWrappers.add(timeWrapper);
            } else if (wrapper instanceof EnrichmentValueTimesWrapper<String> timesWrapper) {
                timesWrapper.getTimes().forEach(t -> newWrappers.add(new EnrichmentValueTimeWrapper<>(timesWrapper.getValue(), t.longValue())));
            } else if (wrapper instanceof EnrichmentValueMultiTimeWrapper<String> multiTimeWrapper) {
                getFlatEnrichmentValueWrappers(multiTimeWrapper.getWrappers(), newWrappers);
            }
        }
    }


    public static Collection<EnrichmentAbstractValueWrapper<String>> getWrappersFromModel(SearchModel model, CEPFlowViewMode cepFlowViewMode) {
        try {
            // Uses the drill-down limit; a failed cast, a missing model or any other exception
            // returns null.
            CEPEventUIDataModel cepEventUIDataModel = (CEPEventUIDataModel) model.getSearchPlusModel().getDataModelsManager().getUIDataModel(CEPEventUIDataModel.CEP_EVENT_MODEL);
            int maxNumOfNodes = TrixUtil.getMaxNumOfNodesForCepFlow(model, false);
            return getWrappersFromModel(cepEventUIDataModel, cepFlowViewMode, maxNumOfNodes);
        } catch (Exception e) {
            return null;
        }
    }

    public static Collection<EnrichmentAbstractValueWrapper<String>> getWrappersFromModel(CEPEventUIDataModel cepEventUIDataModel, CEPFlowViewMode cepFlowViewMode, int maxNumOfNodes) {
        try {
            // When the meta query finds no data, conversion yields null and grouping passes that
            // null through.
            Object dataByMeta = cepEventUIDataModel.getCurrentCepNodesDataModel().getComplexEvent().getDataByMeta(cepFlowViewMode.getMetaQuery());
            Collection<EnrichmentAbstractValueWrapper<String>> wrappers = getDataAsEnrichmentWrappersCollection(dataByMeta);
            wrappers = TrixUtil.groupWrappersIfNeeded(wrappers, maxNumOfNodes);
            return wrappers;
        } catch (Exception e) {
            return null;
        }
    }
}
