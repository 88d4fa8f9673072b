/*
 * Summarizes complex events by delegating to a computation function built from an operations
 * string. getDelegateOperations assembles that string from the configured or default aggregate
 * list plus one listUniqueValues column for each custom enrichment name. createDelegateFunction
 * parses the string and creates the delegate from the first parsed query, and init then adopts the
 * delegate's result model. The event info comes from setTrixInfo, or failing that from the
 * transaction info of the input model. setOutputColumns derives meta columns whose roles depend on
 * their position.
 */
package zalmerio.eye.search.computation.function.complexevent.trix;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.SearchComputationDataModel;
import zalmerio.eye.search.computation.SearchComputationHelper;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationDelegateColumnFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.computation.function.complexevent.SearchDataModelComplexEventMetaStatistics;
import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventsModel;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventInfo;
import zalmerio.eye.search.data.impl.complexevent.EnrichmentBuilderRequest;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.ext.ExtComplexQueryParser;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.util.StringUtil;

public class SearchDataComputationTrixSummaryFunction extends SearchDataComputationDelegateColumnFunction {
    private static final long serialVersionUID = 8867927758208187098L;
    /**
     * When set, this takes precedence over the info found on the input model.
     */
    protected ComplexEventInfo complexEventInfo = null;
    protected String basicOperations = null;
    /**
     * Acts as a cache: once it is non-empty, getDelegateOperations reuses it and no longer derives
     * enrichment columns.
     */
    protected String extraOperations = null;

    protected transient SearchComputationColumnInfo[] outputColumns = null;
    /**
     * Derived from outputColumns in setOutputColumns and kept in step with them.
     */
    protected transient SearchDataMetaColumnInfo[] metaCols = null;
    protected SearchResultDataModel inputModel = null;

    /**
     * Only the first parsed query becomes the delegate and later ones are ignored. A parse or
     * creation error is printed and leaves the delegate unset, so createResultModel falls back to
     * an empty table model.
     */
    public void createDelegateFunction() {
        String operations = getDelegateOperations();
        ExtComplexQueryParser parser = new ExtComplexQueryParser();
        try {
            List<ComputationComplexQuery> list = parser.parseComputationsQueries(operations);
            if (list != null && list.size() > 0) {

                SearchDataComputationFunction function = SearchComputationHelper.createFunction(list.get(0), getInputModel(), getDataResult(), getCpuLimit(), null);

                setDelegateFunction(function);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String getDelegateOperations() {
        String defaultOperations = "count,sum cep.eventscount as total events ," + "sum cep.time as total duration time , min cep.time as min duration time , max cep.time as max duration time,"
                + " min cep.eventscount as min events count, max cep.eventscount as max events count," + " countif cep.fullstate contains close as total close, sumif cep.time as total close duration time \"cep.fullstate contains close\","
                + " listUniqueValues cep.groups as Groups, listUniqueValues cep.type as Type,listUniqueValues cep.logids as log";
        // A configured property replaces the whole default list; any extra operations are still
        // appended after it.
        String operations = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.trixSummary.operations", defaultOperations);
        if (StringUtil.isEmpty(extraOperations)) {
            ComplexEventInfo complexEventInfo = this.complexEventInfo;
            if (complexEventInfo == null) {

                SearchResultDataModel inputModel = this.inputModel;

                // A computation data model is unwrapped to its output model before looking for
                // complex-event transaction info.
                if (inputModel instanceof SearchComputationDataModel) {
                    SearchComputationDataModel dataModel = (SearchComputationDataModel) inputModel;
                    inputModel = dataModel.getOutputModel();
                }
                if (inputModel instanceof SearchResultComplexEventsModel) {
                    SearchResultComplexEventsModel cepModel = (SearchResultComplexEventsModel) inputModel;
                    complexEventInfo = (ComplexEventInfo) cepModel.getTransactionInfo();
                }
            }
            if (complexEventInfo != null) {
                // Only non-default enrichments with a non-empty name count; the set removes
                // duplicate names, and its iteration order is not fixed.
                Set<String> dynamicNames = complexEventInfo.getEnrichmentBuilderRequestList().stream().filter(req -> !req.isDefaultEnrichments() && StringUtil.isNotEmpty(req.getEnrichmentName()))
                        .map(EnrichmentBuilderRequest::getEnrichmentName).collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(dynamicNames)) {
                    String columnSuffix = Configuration.getInstance().getPropertiesManager().getProperty("savedSearch.agg.trix.columnSuffix", " in list format");
                    if (StringUtil.isNotEmpty(columnSuffix)) {
                        // A space is prepended, so the default suffix ends up preceded by two
                        // spaces.
                        columnSuffix = " " + columnSuffix;
                    }
                    // The joiner's "," suffix leaves extraOperations ending in a trailing comma,
                    // and that comma is kept when the result is appended to the operations.
                    StringJoiner sj = new StringJoiner(",", "", ",");
                    for (String dynamicName : dynamicNames) {
                        sj.add("listUniqueValues " + SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR + dynamicName + " as " + dynamicName + columnSuffix);
                    }
                    extraOperations = sj.toString();
                }
            }

        }
        // Extra operations set through setExtraOperations are appended as well, even when no
        // enrichment columns were derived.
        if (extraOperations != null) {
            operations += "," + extraOperations;
        }
        return operations;
    }

    @Override
    public void init() {
        // The delegate is created once, before the base init, so the base initialization sees it.
        if (delegateFunction == null) {
            createDelegateFunction();
        }
        super.init();
        // The result model is replaced after the base init with the delegate's result model when a
        // delegate exists.
        resultModel = createResultModel();
    }

    protected SearchResultDataModel createResultModel() {
        if (this.delegateFunction != null) {
            return this.delegateFunction.getResultModel();
        }
        return new SearchResultTableDataModel();
    }

    /**
     * Each call returns a new summary with its own empty statistics object.
     */
    protected SearchDataComputationTrixSummary createTrixSummary() {
        SearchDataComputationTrixSummary summary = new SearchDataComputationTrixSummary();
        summary.setStatistics(new SearchDataModelComplexEventMetaStatistics());
        return summary;
    }

    public void setTrixInfo(ComplexEventInfo complexEventInfo) {
        this.complexEventInfo = complexEventInfo;
    }

    @Override
    public void doFinal(SearchDataDoFinalRequest request) {
        // The request is first replaced by the delegate-specific request from
        // getDelegateFinalRequest, then passed to the base doFinal.
        request = getDelegateFinalRequest(request);
        super.doFinal(request);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        SearchDataComputationTrixSummaryFunction result = (SearchDataComputationTrixSummaryFunction) super.clone();
        // A non-reusable clone gets its own result model; a reusable clone keeps the one it shares
        // with the original.
        if (!isReusable()) {
            result.resultModel = result.createResultModel();
        }
        return result;
    }

    @Override
    public Serializable getFunctionSerialiaze() throws Exception {
        return super.getFunctionSerialiaze();
    }

    @Override
    public void updateFromFunctionSerialiaze(Serializable ser) throws Exception {
        super.updateFromFunctionSerialiaze(ser);
    }

    @Override
    public void mergeFunction(SearchDataComputationFunction func) throws Exception {
        super.mergeFunction(func);
    }

    @Override
    public boolean isMergeFunction() {
        return super.isMergeFunction();
    }

    @Override
    public Serializable getMergeCacheSer() throws Exception {

        return super.getMergeCacheSer();
    }

    /**
     * @return the complexEventInfo
     */
    public ComplexEventInfo getComplexEventInfo() {
        return complexEventInfo;
    }

    public SearchComputationColumnInfo[] getOutputColumns() {
        return outputColumns;
    }

    public void setOutputColumns(SearchComputationColumnInfo[] outputColumns) {
        this.outputColumns = outputColumns;
        // Clearing the output columns also clears the derived meta columns.
        if (outputColumns == null) {
            metaCols = null;
        } else {
            this.metaCols = new SearchDataMetaColumnInfo[outputColumns.length];
            for (int i = 0; i < outputColumns.length; i++) {
                metaCols[i] = outputColumns[i].createSearchMetaColumn();
                metaCols[i].setFunctionColumn(false);
                // The last column takes precedence over the index checks, so with a single column,
                // index 0 becomes an analytics number function column rather than a group column.
                // Example with four columns: 0 is a group and category column, 1 a group column, 2
                // a function column, and 3 the analytics number column.
                if (i == outputColumns.length - 1) {
                    metaCols[i].setFunctionColumn(true);
                    metaCols[i].setGroupTypeKey("analytics");
                    metaCols[i].setColumnType("number");
                } else if (i == 0) {
                    metaCols[i].setGroupColumn(true);
                    metaCols[i].setCategoryColumn(true);
                } else if (i == 1) {
                    metaCols[i].setGroupColumn(true);
                } else if (i > 1) {
                    metaCols[i].setFunctionColumn(true);
                }
            }
        }
    }

    @Override
    public boolean isFunction() {
        return true;
    }

    public String getBasicOperations() {
        return basicOperations;
    }

    public void setBasicOperations(String basicOperations) {
        this.basicOperations = basicOperations;
    }

    public String getExtraOperations() {
        return extraOperations;
    }

    public void setExtraOperations(String extraOperations) {
        this.extraOperations = extraOperations;
    }

    @Override
    public void setInputModel(SearchResultDataModel inputModel) {
        // Only the local field is set, without calling the base setter; getDelegateOperations
        // reads this field.
        this.inputModel = inputModel;
    }

}
