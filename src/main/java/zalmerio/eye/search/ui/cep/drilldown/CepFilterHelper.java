/*
 * Narrows a complex event's nodes using up to three filter sources: selected log sources,
 * drill-down component contexts, and a selected flow node. Each of the three getFilterQueryFrom
 * methods returns a query fragment or null, and compileQueryFromMultipleQueries joins the
 * non-empty ones. runFiltersIfNeeded clones the UI node model, resets its meta columns from
 * configuration and runs the joined text through a where computation. It then copies the surviving
 * nodes and their count onto the complex event and optionally re-enriches it. The nested builder
 * gathers the seven constructor arguments, with the node limit defaulting to -1.
 */
package zalmerio.eye.search.ui.cep.drilldown;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.builder.SearchModelTrixApplier;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventDataModel;
import zalmerio.eye.search.computation.function.complexevent.enrichment.MetaDataEnrichment;
import zalmerio.eye.search.computation.function.complexevent.enrichment.impl.LogInfoBasedEnrichment;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentAbstractValueWrapper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentValueMultiTimeWrapper;
import zalmerio.eye.search.context.SearchComponentContext;
import zalmerio.eye.search.context.SearchUIInputQueryReplaceContext;
import zalmerio.eye.search.context.cep.CEPFlowViewMode;
import zalmerio.eye.search.context.cep.SearchUIInputSelectedCEPNodeContext;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventMetaInfo;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.operation.WhereSearchComputationOperation;
import zalmerio.eye.search.ui.cep.drilldown.models.CEPNodeSourcesDataModel;
import zalmerio.eye.search.ui.model.plus.SearchPlusSelectedModel;
import zalmerio.eye.search.ui.model.plus.source.SearchPlusSelectedSourceModel;
import zalmerio.eye.search.ui.model.plus.source.SearchPlusSourceModel;
import zalmerio.eye.site.widgets.view.common.uiinputs.types.list.WidgetsViewUIInputDataList;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.search.executers.common.dataviewbuilder.InputMultiSelectListDataViewBuilder;
import zalmerio.middleware.bl.search.executers.trix.TrixUtil;
import zalmerio.middleware.bl.search.pojo.SearchSource;
import zalmerio.middleware.bl.search.pojo.SourceInfoRow;
import zalmerio.middleware.bl.search.pojo.enums.SourceType;

public class CepFilterHelper {

    public static final Logger log = Logger.getLogger(CepFilterHelper.class);

    /**
     * Built once from the log-ids meta query column name; it turns a list of entries into a query
     * fragment for that column and is used only by getFilterQueryFromSources.
     */
    public static final Function<List<WidgetsViewUIInputDataList.ListEntry>, String> FUNC_TO_BUILD_VALUE_FOR_LOG_ID = InputMultiSelectListDataViewBuilder.getFuncToBuildValueForQuery(LogInfoBasedEnrichment.LOG_IDS_META_QUERY.getColumnName());
    /**
     * Source of the node model that is cloned for filtering, and of the wrappers read when the
     * selected node is "others".
     */
    private CEPEventUIDataModel uiDataModel;

    private ComplexSearchQuery complexQuery;
    private CEPNodeSourcesDataModel sourcesDataModel;
    private Map<String, SearchComponentContext> componentsContext;
    private MetaDataEnrichment metaDataEnrichment;
    private List<CEPFlowViewMode> cepFlowViewModes;
    /**
     * Passed unchanged to TrixUtil.getWrappersFromModel in the "others" branch; the builder uses
     * the same -1 default.
     */
    private int maxNumOfNodes = -1;

    public CepFilterHelper(CEPEventUIDataModel uiDataModel,
                           ComplexSearchQuery complexQuery,
                           CEPNodeSourcesDataModel sourcesDataModel,
                           Map<String, SearchComponentContext> componentsContext,
                           MetaDataEnrichment metaDataEnrichment,
                           List<CEPFlowViewMode> cepFlowViewModes,
                           int maxNumOfNodes) {
        this.uiDataModel = uiDataModel;
        this.complexQuery = complexQuery;
        this.sourcesDataModel = sourcesDataModel;
        this.componentsContext = componentsContext;
        this.metaDataEnrichment = metaDataEnrichment;
        this.cepFlowViewModes = cepFlowViewModes;
        this.maxNumOfNodes = maxNumOfNodes;
    }

    /**
     * Fragments are gathered in a fixed order (sources, components, selected node), which is also
     * their order in the joined query. The result is null when no fragment has text, when the
     * operation yields no function, or when anything throws; otherwise it is a model cloned from
     * uiDataModel's node model, not that model itself.
     */
    public SearchResultComplexEventDataModel runFiltersIfNeeded() {
        String sourcesFilters = getFilterQueryFromSources(sourcesDataModel, complexQuery);
        String componentFilter = getFilterQueryFromComponents(componentsContext);
        String selectedNodeQuery = getFilterQueryFromSelectedNode(cepFlowViewModes);
        String finalQuery = compileQueryFromMultipleQueries(sourcesFilters, componentFilter, selectedNodeQuery);

        // compileQueryFromMultipleQueries returns null when all three fragments are null or empty,
        // so nothing is filtered.
        if (StringUtil.isEmpty(finalQuery)) {
            return null;
        }

        try {
            SearchResultComplexEventDataModel filteredDataModel = buildInitalDataModel(uiDataModel);
            WhereSearchComputationOperation op = new WhereSearchComputationOperation();
            // The query text must be set and updateData called before
            // createSearchDataComputationFunction, which may return null.
            op.setOperationData(finalQuery);
            op.updateData();
            SearchDataComputationFunction whereFunc = op.createSearchDataComputationFunction();
            if (whereFunc == null) {
                return null;
            }

            // The function shares the clone's data result, and the clone is initialised before it
            // becomes the input model; init and doFinal then run the where pass, after which the
            // clone is stored back as the result model.
            SearchDataResult dataResult = filteredDataModel.getDataResult();
            whereFunc.setDataResult(dataResult);
            filteredDataModel.checkForInit();
            whereFunc.setInputModel(filteredDataModel);
            whereFunc.init();
            whereFunc.doFinal();
            dataResult.setResultModel(filteredDataModel);

            // enrich
            SearchDataModelComplexEvent complexEvent = filteredDataModel.getComplexEvent();
            // Copies the filtered node list onto the complex event so it no longer holds the
            // unfiltered nodes; with 12 nodes left, eventsCount becomes 12.
            complexEvent.setNodes((ArrayList) filteredDataModel.getNodes());
            complexEvent.setEventsCount(filteredDataModel.getNodes().size());
            if (metaDataEnrichment != null) {
                ComplexEventMetaInfo complexInfo = complexEvent.getComplexInfo();
                // Extra meta is cleared first so that enrichment values computed for the
                // unfiltered event are not kept next to the recomputed ones.
                complexInfo.getExtraMeta().clear();
                metaDataEnrichment.enrichFullComplexEvent(complexEvent);
            }

            return filteredDataModel;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("meh");
        }
        // Reached only after an exception, giving callers the same null as the no-filter case.
        return null;
    }

    /**
     * Reads the selected-node context from the field componentsContext and uses the first flow
     * view mode whose type equals the context's type. The value "others" (case-insensitive) yields
     * a negated filter over the values shown in the model; any other value yields a filter
     * matching that single value. The result is null when there is no context, no modes, an empty
     * type or value, no matching mode, or no wrappers.
     */
    private String getFilterQueryFromSelectedNode(List<CEPFlowViewMode> cepFlowViewModes) {
        if (componentsContext == null) {
            return null;
        }

        SearchUIInputSelectedCEPNodeContext selectedCEPNodeContext = (SearchUIInputSelectedCEPNodeContext) componentsContext.get(SearchConstants.CEP_SELECTED_NODE_FILTER_CONTEXT);
        if (selectedCEPNodeContext != null && CollectionUtils.isNotEmpty(cepFlowViewModes)) {
            String value = selectedCEPNodeContext.getValue();
            String type = selectedCEPNodeContext.getType();
            if (StringUtil.isAllNotEmpty(type, value)) {
                for (CEPFlowViewMode cepFlowViewMode : cepFlowViewModes) {
                    if (type.equals(cepFlowViewMode.getType())) {
                        if ("others".equalsIgnoreCase(value)) {
                            Collection<EnrichmentAbstractValueWrapper<String>> wrappersFromModel = TrixUtil.getWrappersFromModel(uiDataModel, cepFlowViewMode, maxNumOfNodes);
                            if (wrappersFromModel == null) {
                                log.error("No wrappers for model for selectedNodeInput = " + selectedCEPNodeContext);
                                return null;
                            }

                            // Multi-time wrappers are left out, so their values never enter the
                            // negated list.
                            List<String> values = wrappersFromModel.stream()
                                    .filter(w -> !(w instanceof EnrichmentValueMultiTimeWrapper))
                                    .map(EnrichmentAbstractValueWrapper::getValue)
                                    .toList();

                            // "not " is put before the ordinary list filter, so "others" keeps
                            // nodes whose column value is not among the listed ones.
                            return "not " + InputMultiSelectListDataViewBuilder.getFuncToBuildValueForQuery(cepFlowViewMode.getMetaQuery().getColumnName()).apply(UserAppsManagerHelper.convertToListEntries(values, true));
                        } else {
                            // For example, value "A" on a mode whose meta query column is c gives
                            // the fragment the builder function makes for column c and the single
                            // entry "A".
                            return InputMultiSelectListDataViewBuilder.getFuncToBuildValueForQuery(cepFlowViewMode.getMetaQuery().getColumnName()).apply(UserAppsManagerHelper.convertToListEntries(Arrays.asList(value), true));
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Generates an initial SearchResultComplexEventDataModel for filtered data based on
     * the provided uiDataModel.
     *
     * @param uiDataModel The CEPEventUIDataModel containing the base data model.
     * @return A SearchResultComplexEventDataModel instance prepared for filtered data.
     */
    private SearchResultComplexEventDataModel buildInitalDataModel(CEPEventUIDataModel uiDataModel) throws CloneNotSupportedException {
        // Generate base meta columns for the filtered data model.
        // Clone the cepNodesDataModel from the uiDataModel to create the filtered data model.
        SearchResultComplexEventDataModel filteredDataModel = (SearchResultComplexEventDataModel) uiDataModel.getCepNodesDataModel().clone();

        // With the default "groups,type" there are two meta columns, each of type "string" with an
        // empty third argument.
        String[] metaKeys = Configuration.getInstance().getPropertiesManager().getPropertyAsStringArray("complexQuery.computation.search.complex.trix.metaKeys", "groups,type");
        SearchDataMetaColumnInfo[] columns = new SearchDataMetaColumnInfo[metaKeys.length];

        for (int i = 0; i < metaKeys.length; i++) {
            columns[i] = new SearchDataMetaColumnInfo(metaKeys[i], "string", "");
        }
        filteredDataModel.setMeta(columns);
        // The clone is initialised here and again in runFiltersIfNeeded before the where function
        // reads it.
        filteredDataModel.checkForInit();
        return filteredDataModel;
    }

    /**
     * Null and empty inputs are dropped. One survivor is returned bare, so ("", "x", null) gives
     * "x". Several are each wrapped in spaced parentheses and joined with AND, so ("a", null, "b")
     * gives " ( a )  AND  ( b ) ".
     */
    private String compileQueryFromMultipleQueries(String... queries) {
        if (queries == null || queries.length == 0) {
            return null;
        }
        List<String> list = Arrays.stream(queries)
                .filter(StringUtil::isNotEmpty)
                .toList();

        if (list.size() == 0) {
            return null;
        }

        if (list.size() == 1) {
            return list.get(0);
        }

        boolean isFirst = true;
        StringBuilder builder = new StringBuilder();
        for (String query : list) {
            String prefix = " AND ";
            if (isFirst) {
                prefix = "";
                isFirst = false;
            }

            builder.append(prefix).
                    append(" ( ")
                    .append(query)
                    .append(" ) ");
        }
        return builder.toString();
    }

    /**
     * Only the LOGS source type is read. The display names of selected rows become search-plus
     * source models, and SearchUtil resolves them to log ids against the complex query. Those ids
     * become the list entries given to FUNC_TO_BUILD_VALUE_FOR_LOG_ID. The result is null when no
     * sources model was given.
     */
    private String getFilterQueryFromSources(CEPNodeSourcesDataModel sourcesDataModel, ComplexSearchQuery complexSearchQuery) {
        String sourcesFilters = null;
        if (sourcesDataModel != null) {
            SearchSource searchSource = sourcesDataModel.getTypeToSearchSource().get(SourceType.LOGS);
            List<SourceInfoRow> infoTable = searchSource.getInfoTable();
            // Collecting into a set means two selected rows with the same display name produce one
            // source model.
            Set<String> selectedValues = infoTable.stream()
                    .filter(SourceInfoRow::isSelected)
                    .map(SourceInfoRow::getDisplayName)
                    .collect(Collectors.toSet());

            List<SearchPlusSelectedModel> selectedSourceModels = selectedValues.stream().map(selectedValue -> {
                SearchPlusSourceModel model = new SearchPlusSourceModel();
                model.setSourceType(0);
                // A selected display name "Auth" gives the search term "log.Auth"; every model
                // gets source type 0.
                model.setSearchTerm("log." + selectedValue);
                return new SearchPlusSelectedSourceModel(model);
            }).collect(Collectors.toList());

            Set<String> logIdsForQuery = SearchUtil.getLogIdsForQuery(selectedSourceModels, complexSearchQuery);
            List<WidgetsViewUIInputDataList.ListEntry> listEntries = UserAppsManagerHelper.convertToListEntries(logIdsForQuery, true);
            sourcesFilters = FUNC_TO_BUILD_VALUE_FOR_LOG_ID.apply(listEntries);
        }
        return sourcesFilters;
    }

    /**
     * Only keys recognised as CEP drill-down view keys whose context is a query-replace context
     * are used. Each is appended to one shared builder by SearchModelTrixApplier, in the map's key
     * iteration order. With no matches the result is an empty string rather than null, which
     * compileQueryFromMultipleQueries then drops.
     */
    private String getFilterQueryFromComponents(Map<String, SearchComponentContext> componentsContext) {
        if (componentsContext == null) {
            return null;
        }
        StringBuilder queryStringBuilder = new StringBuilder();
        for (String key : componentsContext.keySet()) {
            if (SearchConstants.ContextPrefixes.isCepDrillDownViewKey(key)) {
                SearchComponentContext searchComponentContext = componentsContext.get(key);
                if (searchComponentContext instanceof SearchUIInputQueryReplaceContext contextFilterQuery) {
                    SearchModelTrixApplier.appendComponentContextToQueryBuilder(queryStringBuilder, contextFilterQuery);
                }
            }
        }
        return queryStringBuilder.toString();
    }

    /**
     * Collects the seven CepFilterHelper arguments through chained setters; each setter stores one
     * value and returns this.
     */
    public static class CepFilterHelperBuilder {
        private CEPEventUIDataModel uiDataModel;
        private ComplexSearchQuery complexQuery;
        private CEPNodeSourcesDataModel sourcesDataModel;
        private Map<String, SearchComponentContext> componentsContext;
        private MetaDataEnrichment metaDataEnrichment;
        private List<CEPFlowViewMode> cepFlowViewModes;
        private int maxNumOfNodes = -1;

        public CepFilterHelperBuilder setUiDataModel(CEPEventUIDataModel uiDataModel) {
            this.uiDataModel = uiDataModel;
            return this;
        }

        public CepFilterHelperBuilder setComplexQuery(ComplexSearchQuery complexQuery) {
            this.complexQuery = complexQuery;
            return this;
        }

        public CepFilterHelperBuilder setSourcesDataModel(CEPNodeSourcesDataModel sourcesDataModel) {
            this.sourcesDataModel = sourcesDataModel;
            return this;
        }

        public CepFilterHelperBuilder setComponentsContext(Map<String, SearchComponentContext> componentsContext) {
            this.componentsContext = componentsContext;
            return this;
        }

        public CepFilterHelperBuilder setMetaDataEnrichment(MetaDataEnrichment metaDataEnrichment) {
            this.metaDataEnrichment = metaDataEnrichment;
            return this;
        }

        public CepFilterHelperBuilder setCepFlowViewModes(List<CEPFlowViewMode> cepFlowViewModes) {
            this.cepFlowViewModes = cepFlowViewModes;
            return this;
        }

        public CepFilterHelperBuilder setMaxNumOfNodes(int maxNumOfNodes) {
            this.maxNumOfNodes = maxNumOfNodes;
            return this;
        }

        /**
         * Fields that were never set are passed as null, except maxNumOfNodes, which stays -1.
         */
        public CepFilterHelper createCepFilterHelper() {
            return new CepFilterHelper(uiDataModel, complexQuery, sourcesDataModel, componentsContext, metaDataEnrichment, cepFlowViewModes, maxNumOfNodes);
        }
    }
}
