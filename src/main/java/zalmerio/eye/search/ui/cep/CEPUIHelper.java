/*
 * Runs one or more computation queries over a search result data model and chains them, so that
 * each query's result model becomes the input of the next. The string-array overload parses the
 * queries and calls the single-query overload once per parsed query. That overload may swap in a
 * clone of the model, then creates and initializes a computation function. Unless the query is
 * view-changes-only, it replays the model's events into the function from the start, then
 * finalizes the function and returns its result model.
 */
package zalmerio.eye.search.ui.cep;

import java.util.Arrays;
import java.util.List;

import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.SearchComputationHelper;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.parser.SearchComplexQueryParser;

public class CEPUIHelper {

	
	public static SearchResultDataModel computeOverTimeUsingFunction(SearchResultDataModel model,SearchDataResult dataResult,String[] computationQueries) throws Exception {
		SearchComplexQueryParser searchComplexQueryParser = new SearchComplexQueryParser();
		List<ComputationComplexQuery> computationsQueriesExternal = searchComplexQueryParser.createComputationsQueriesExternal(Arrays.asList(computationQueries));
		// An empty or null parse result is treated as a failure rather than returning the input
		// model unchanged.
		if  (computationsQueriesExternal == null || computationsQueriesExternal.size() == 0)
			throw new CEPException("failed to initialize single computation function from query");
		
		SearchResultDataModel inputModel = model;
		SearchResultDataModel result = null;
		// pipe the functions: each result is the input of the next one
		for (ComputationComplexQuery computationComplexQuery :computationsQueriesExternal)  {
			result= computeOverTimeUsingFunction(inputModel, dataResult, computationComplexQuery);
			// A null result ends the chain, and null is returned instead of the last non-null
			// model.
			if (result == null)
				break;
			inputModel = result;
		}
		return result;
	}
	
	public static SearchResultDataModel computeOverTimeUsingFunction(SearchResultDataModel model,SearchDataResult dataResult,ComputationComplexQuery computationComplexQuery) throws Exception {
		// For view-changes-only queries, or models with a delegate, the function is built on a
		// clone instead of the caller's model.
		if (computationComplexQuery.isViewChangesOnly()
				||
				model.getDelegateDataModel() != null)
			model = (SearchResultDataModel)model.clone();
			
        SearchDataComputationFunction function = SearchComputationHelper
        		.createFunction(computationComplexQuery,model,dataResult,100d,null);
        function.init();
		
        if (!computationComplexQuery.isViewChangesOnly()) {
	        // Rewinding first makes the loop feed every event, not only those after the model's
	        // current position.
	        model.goStart();
	        SearchDataModelEvent searchDataModelEvent = model.nextEvent();
	        while (searchDataModelEvent != null) {
	        	SearchDataComputationFunctionQuery q = new SearchDataComputationFunctionQuery();
	        	q.setEvent(searchDataModelEvent);
	        	function.processEvent(q);
	        	searchDataModelEvent = model.nextEvent();
	        }
        }
        
		// Finalization runs even when no events were fed, so view-changes-only queries still get a
		// result model.
		function.doFinal(new SearchDataDoFinalRequest());
		return function.getResultModel();
	}
}
