/*
 * Main module executer for trix computations that caps the trix operation's limit time from start
 * before the search runs. preRunExecuter first runs the parent checks. Then, unless disabled by
 * configuration, it finds the trix operation of the first non-view query. When that operation has
 * no limit from start, getNewTimeLimit picks one from configuration and recent statistics, and
 * TrixComplexSearchQueryBuilder rebuilds the query string with the limit appended to the trix
 * term. The rewritten query is applied to the request and reverted if parsing reports an error.
 */
package zalmerio.eye.search.savedsearch.data.computation.modules;

import zalmerio.config.Configuration;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventInfo;
import zalmerio.eye.search.data.impl.complexevent.trixconfig.helpers.ComplexEventConfigHelper;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionsMetaStatistics;
import zalmerio.eye.search.execute.SearchQueryExecuter;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComplexSearchQueryBuilder;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.search.query.operation.predefined.TrixFunctionSearchComputationOperation;
import zalmerio.eye.search.savedsearch.data.computation.modules.common.ModuleExecuterHelper;
import zalmerio.eye.util.StringUtil;

public class SavedSearchTrixMainModuleExecuter extends SavedSearchMainModuleExecuter {

	@Override
	protected boolean preRunExecuter(SearchQueryExecuter executer) {
		// If the parent refuses the run, nothing here is changed.
		boolean result = super.preRunExecuter(executer);
		if (!result) {
			return false;
		}
		
		
		// The property defaults to true, so the limit check runs unless it is explicitly set to
		// false.
		if (!Configuration.getInstance().getPropertiesManager().
				getPropertyAsBoolean("savedSearches.moduleExecuter.main.trix.checkLimitTime", true)) {
			return true;		
		}
		
		SearchDataRequest dataRequest = executer.getDataRequest();
		
		ComplexSearchQuery complexQuery = dataRequest.getComplexQuery();
		
		ComputationComplexQuery firstNonViewQuery = complexQuery.getFirstNonViewQuery();
		// Without a non-view query or a trix operation, the request is left unchanged and the run
		// proceeds.
		if (firstNonViewQuery != null) {
			SearchComputationOperation operation = firstNonViewQuery.getOperationByType("trix");
			if ((operation instanceof TrixFunctionSearchComputationOperation)) {
				TrixFunctionSearchComputationOperation trixOperation = (TrixFunctionSearchComputationOperation)operation;
				ComplexEventInfo complexEventInfo =  trixOperation.getComplexEventInfo();
				
				long limitTimeFromStart = complexEventInfo.getLimitTimeFromStart();
				complexEventInfo.getLimitTime();
				
				// A negative value means no limit from start is set; an existing non-negative
				// limit is kept as is.
				if (limitTimeFromStart < 0) {
					String timeLimit = getNewTimeLimit(complexEventInfo);
					
					if (StringUtil.isNotEmpty(timeLimit)) {
						String updateQuey = new TrixComplexSearchQueryBuilder(complexQuery).
								withLimitTimeFromStart(timeLimit).
								build();
						if (StringUtil.isNotEmpty(updateQuey)) {
							// The original query string is kept so the request can be restored if
							// the rewritten query fails to parse.
							String origQuery = complexQuery.getQueryString();
							
							dataRequest.setQuery(updateQuey);
							
							// Re-parses the new query string into the request's complex query
							// without validation; parse problems show up as the complex query's
							// error message.
							dataRequest.updateComplexQueryNoValidation();
							
							// On an error, both the query string and the previously parsed query
							// object are put back, so the run continues with the original query.
							if (dataRequest.getComplexQuery() != null && StringUtil.isNotEmpty(dataRequest.getComplexQuery().getErrorMessage())) {
								log.error("Failed to build main query trix saved search " + dataRequest.getSavedSearchId() + " and query " + updateQuey);
								dataRequest.setQuery(origQuery);
								dataRequest.setComplexQuery(complexQuery);
							}
						}
					}
				}
			}
		}
		
		// Returns true whenever the parent did, whether or not the rewrite succeeded.
		return true;
	}
	
	/**
	 * The base limit comes from configuration: "1 hour" by default when the event has no limit
	 * time (negative), "6 hours" otherwise. Statistics from the configured time frame can replace
	 * it, and any failure keeps the base value.
	 */
	protected String getNewTimeLimit(ComplexEventInfo complexEventInfo) {
		String timeLimit = complexEventInfo.getLimitTime() < 0 ?
				Configuration.getInstance().getPropertiesManager().
				getProperty("savedSearches.moduleExecuter.main.trix.limitTime.noLimitTime", "1 hour") :
				Configuration.getInstance().getPropertiesManager().
				getProperty("savedSearches.moduleExecuter.main.trix.limitTime.hasLastAccessLimit", "6 hours");
		
		String statisticsTimeFrame = Configuration.getInstance().getPropertiesManager().
				getProperty("savedSearches.moduleExecuter.main.trix.limitTime.statisticsTimeFrame", "last#last7Days");
		// An empty statistics time frame property skips statistics entirely and returns the base
		// limit.
		if (StringUtil.isNotEmpty(statisticsTimeFrame)) {
			SearchDataRequest searchDataRequest = savedSearchRequest.getSearchDataRequest();
			if (searchDataRequest != null && searchDataRequest.getSavedSearch() != null) {
				try {
					SearchDataModelTransactionsMetaStatistics statistics = ModuleExecuterHelper.loadTrixMetaStatistics(
							searchDataRequest.getSavedSearch(), statisticsTimeFrame);
					if (statistics != null) {
						float maxDuration = statistics.getMaxDuration();
						double avgDuration = statistics.getAverageTime();
						
						double extraTimeFromMax = Configuration.getInstance().getPropertiesManager().
								getPropertyAsDouble("savedSearches.moduleExecuter.main.trix.limitTime.statistics.additionalFromMax", 0.5);
						double extraTimeFromAvg = Configuration.getInstance().getPropertiesManager().
								getPropertyAsDouble("savedSearches.moduleExecuter.main.trix.limitTime.statistics.additionalFromAvg", -1);
						long minTime = Configuration.getInstance().getPropertiesManager().
								getPropertyAsLong("savedSearches.moduleExecuter.main.trix.limitTime.statistics.minTime", 60000L);
						long maxTime = Configuration.getInstance().getPropertiesManager().
								getPropertyAsLong("savedSearches.moduleExecuter.main.trix.limitTime.statistics.maxTime", -1);
						
						// Durations are treated as milliseconds. For example, with maxDuration
						// 40000 and the default additionalFromMax 0.5, timeMS = 40000 + 20000 =
						// 60000. An average of 30000 with additionalFromAvg 1.0 gives 60000, which
						// is not greater, so 60000 stays. With the default additionalFromAvg of
						// -1, the average is ignored.
						long timeMS = -1;
						// If maxDuration is not positive, timeMS stays -1 and the base limit from
						// configuration is returned.
						if (maxDuration > 0) {
							if (extraTimeFromMax > 0) {
								timeMS = (long)(maxDuration + maxDuration * extraTimeFromMax);
							}
							if (avgDuration > 0 && extraTimeFromAvg > 0) {
								long avgTime = (long)(avgDuration + avgDuration * extraTimeFromAvg);
								if (avgTime > timeMS) {
									timeMS = avgTime;
								}
							}
						}
						
						// The minimum is checked first, so with the default minTime of 60000 a
						// computed 40000 becomes 60000. The maximum applies only when positive;
						// its default of -1 means no upper cap.
						if (timeMS > 0) {
							if (timeMS < minTime) {
								timeMS = minTime;
							} else if (maxTime > 0 && timeMS > maxTime) {
								timeMS = maxTime;
							}
							// For example, "60000 milliseconds"; this string replaces the
							// configured base limit.
							timeLimit = timeMS + " milliseconds";
						}
					}
				} catch (Exception e) {
					log.error("Failed to get new time from statistics for saved search " + searchDataRequest.getSavedSearch().getName(), e);
				}
			}
		}
		return timeLimit;
	}
	
	/**
	 * Rebuilds an existing complex query through the parent builder, rewriting only the first
	 * function's operations. A trix operation gets the limit-from-start clause appended.
	 */
	static class TrixComplexSearchQueryBuilder extends ComplexSearchQueryBuilder {
		protected String limitTimeFromStart;
		
		public TrixComplexSearchQueryBuilder() {
			
		}
		
		public TrixComplexSearchQueryBuilder(ComplexSearchQuery complexQuery) {
			super(complexQuery);
		}
		
		public TrixComplexSearchQueryBuilder withLimitTimeFromStart(String limitTimeFromStart) {
			this.limitTimeFromStart = limitTimeFromStart;
			return this;
		}
		
		@Override
		protected boolean isNeedOperationsUpdate(ComputationComplexQuery query) {
			// Operation rewriting is requested only for the first function, matching
			// preRunExecuter, which inspects only the first non-view query.
			return state.isFirstFunction;
		}
		
		@Override
		protected void addComputationQueryOperation(ComputationComplexQuery query, SearchComputationOperation operation) {
			
			if ((operation instanceof TrixFunctionSearchComputationOperation)) {
				TrixFunctionSearchComputationOperation trixOperation = (TrixFunctionSearchComputationOperation)operation;
				
				String operationTerm = trixOperation.getOperationTerm();
				// Appends the helper's LIMIT_TIME_FROM_START key followed by "= ( <limit> )" to
				// the operation's own term, then adds the result as a computation query.
				operationTerm += " " + ComplexEventConfigHelper.LIMIT_TIME_FROM_START + " = ( " + limitTimeFromStart + " ) "; 
				addComputationQuery(operationTerm);
			} else {
				// Non-trix operations are handled by the parent builder unchanged.
				super.addComputationQueryOperation(query, operation);
			}
		}
	}
	
}
