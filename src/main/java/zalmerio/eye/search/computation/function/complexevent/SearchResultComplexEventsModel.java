/*
 * Transactions result model for complex events. It decides which events count toward statistics
 * using a filter built from the ComplexEventInfo's include-in-statistics query. If that query is
 * empty, a configured default is used, picked by whether the request is search-and-limit. A query
 * of "*" counts every event; a filter that fails to build defers to the parent rule. Limits and
 * switches are read from configuration, and the meta it creates carries complex-event statistics.
 */
package zalmerio.eye.search.computation.function.complexevent;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.computation.function.delegate.view.SimpleSearchDataEventFilter;
import zalmerio.eye.search.data.SearchDataEventTransformer;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventInfo;
import zalmerio.eye.search.data.impl.complexevent.SearchDataComplexEventTransformer;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionsMeta;
import zalmerio.eye.search.data.impl.transactions.SearchResultTransactionsModel;
import zalmerio.eye.search.data.impl.transactions.TransactionInfo;
import zalmerio.eye.util.StringUtil;

public class SearchResultComplexEventsModel extends SearchResultTransactionsModel {


    /**
     * Read once at class load; isAllowToSave returns this fixed value.
     */
    public static final boolean IS_SAVE_MODEL = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.complex.trix.complexModel.isAllowToSave", false);


    /**
     * Default query used when the info has none and the request is not search-and-limit.
     */
    public static final String DEFAULT_INCLUDE_IN_STATISTICS_QUERY = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.defaultIncludeInStatisticsQuery", "*");


    public static final String DEFAULT_INCLUDE_IN_STATISTICS_VIEW_AND_LIMIT_QUERY = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.defaultIncludeInStatisticsViewAndLimitQuery", "*");

    private static final long serialVersionUID = -2605544885006825996L;

    protected SimpleSearchDataEventFilter filter = null;

    /**
     * When true, every event counts toward statistics and the filter is not consulted.
     */
    protected boolean includeAll = false;


    public SearchResultComplexEventsModel() {

    }

    public SearchResultComplexEventsModel(TransactionInfo transactionInfo) {

        super(transactionInfo);


        // Runs after the parent constructor, so fields set there, such as dataResult, can affect
        // the default query choice.
        initFilter(transactionInfo);
    }

    private void initFilter(TransactionInfo transactionInfo) {

        if (transactionInfo instanceof ComplexEventInfo) {

            ComplexEventInfo complexEventInfo = (ComplexEventInfo) transactionInfo;


            String closingQuery = complexEventInfo.getIncludeInStatisticsQueryFilter();


            // The view-and-limit default is chosen only when the data result, its request and the
            // request's complex query are all non-null and the request is search-and-limit.
            if (StringUtil.isEmpty(complexEventInfo.getIncludeInStatisticsQueryFilter())) {

                boolean isViewAndLimit = (dataResult != null &&
                        dataResult.getRequest() != null &&
                        dataResult.getRequest().getComplexQuery() != null &&
                        dataResult.getRequest().isSearchAndLimit());

                if (isViewAndLimit) {

                    closingQuery = DEFAULT_INCLUDE_IN_STATISTICS_VIEW_AND_LIMIT_QUERY;

                } else {
                    closingQuery = DEFAULT_INCLUDE_IN_STATISTICS_QUERY;
                }

            }


            // Surrounding spaces are ignored, so " * " also counts every event. The filter is
            // still built below.
            if (closingQuery.trim().equals("*")) {
                includeAll = true;
            }


            try {


                filter = SearchUtil.getSimpleSearchDataEventFilter(closingQuery);


            } catch (Exception e) {
                // On failure the filter stays null, so statistics fall back to the parent's rule.
                log.error("Failed to buildFilter from query " + closingQuery, e);
            }


        }


    }

    @Override
    protected boolean shouldEventBeCountedInTheStatistics(SearchDataModelTransactionEvent event) {

        if (includeAll) {
            return true;
        }

        if (filter != null) {

            return filter.accept(event);
        } else {
            return super.shouldEventBeCountedInTheStatistics(event);
        }
    }

    @Override
    public boolean isAllowToSave() {

        return IS_SAVE_MODEL;
    }


    @Override
    protected long getChangeFilterToStreamMaxEvents() {

        if(delegateDataModel != null) {
            // Reads this property on each call. The default is 50,000 when a delegate model exists
            // and -1 when it does not.
            return Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.search.complex.cepModel.filter.maxEventsCount.delegate.changeToStream", 50_000L);
        } else {
            return Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.search.complex.cepModel.filter.maxEventsCount.changeToStream", -1L);
        }

    }

    @Override
    protected long getMaxFilterResultsAllow() {
        return Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.search.complex.cepModel.filter.maxResultsAllow", -1L);
    }

    @Override
    protected boolean isAllowUseLargeScaleList() {

        return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("largeScaleCollections.list.cepModel.enabled", false);

    }

    @Override
    protected long getMaxOrderByResultsAllow() {
        return Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.search.complex.cepModel.orderBy.maxResultsAllow", -1L);
    }

    @Override
    public SearchDataEventTransformer createDefaultEventTransformer() {

        SearchDataComplexEventTransformer transformer = new SearchDataComplexEventTransformer();

        transformer.setDataResult(getDataResult());

        transformer.setResultMeta(getMetaData());

        return transformer;

    }


    /**
     * Copies the counters and statistics from another model of this type. The meta is copied only
     * when both models have one.
     */
    public void updateStatisticsFromAnother(SearchResultComplexEventsModel other) {

        this.transactionCount = other.transactionCount;
        this.totalCloseCount = other.totalCloseCount;
        this.totalCloseTime = other.totalCloseTime;

        if (this.meta != null && other.meta != null) {
            this.meta.setStatistics(other.meta.getStatistics());
        }

    }

    @Override
    protected SearchDataModelTransactionsMeta createMeta() {
        // The parent calls this to create its meta, so statistics are the complex-event type with
        // enrichment support.
        return new SearchDataModelComplexEventMeta();

    }


}
