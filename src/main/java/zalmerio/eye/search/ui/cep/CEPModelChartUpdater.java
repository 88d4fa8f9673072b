/*
 * Builds chart data for complex events by running one configured computation over every event of
 * the complex-events model. update() reads a query from configuration, parses it into exactly one
 * computation, feeds each event from the start of the model to that function, finalizes it and
 * stores the function's result in a CepChartUIDataModel with a timestamp. The search result given
 * to setSearchDataResult is kept because the function is built from it, so it should be set before
 * update(). Any failure is logged and the previous chart data stays in place.
 */
package zalmerio.eye.search.ui.cep;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.SearchComputationHelper;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.parser.SearchComplexQueryParser;

public class CEPModelChartUpdater extends CEPUIDataUpdater {

	public static final String TRIX_CHART_MODEL_KEY = "trix-chart";

	static Logger log = Logger.getLogger(CEPModelChartUpdater.class);

	/**
	 * Kept here as well as in the superclass so computeOverTimeUsingFunction can pass it to the
	 * function factory.
	 */
	protected SearchDataResult searchDataResult;

	@Override
	public void setSearchDataResult(SearchDataResult searchDataResult) {
		super.setSearchDataResult(searchDataResult);
		this.searchDataResult = searchDataResult;
	}

	@Override
	public void update() {
		SearchResultDataModel resultModel = null;
		try {
			resultModel = computeOverTimeUsingFunction();
			// A null result is treated as a failure, so it goes to the same log path as any
			// exception instead of replacing the chart data with null.
			if (resultModel == null) {
				throw new CEPException("failed to create resultModel ");
			}
			updateModelWithResult(resultModel);
		} catch (Exception e) {
			log.error("failed to build chart", e);
		}
	}

	private void updateModelWithResult(SearchResultDataModel ret) {
		// Reuses the existing chart model when there is one, so only its data and timestamp
		// change; the cast fails if another kind of model was set.
		CepChartUIDataModel uiDataModel = (CepChartUIDataModel) getUIDataModel();
		if (uiDataModel == null) {
			uiDataModel = new CepChartUIDataModel();
		}
		uiDataModel.setChartDataModel(ret);
		uiDataModel.setLastUpdated(System.currentTimeMillis());
		setModel(uiDataModel);
	}

	private SearchResultDataModel computeOverTimeUsingFunction() throws Exception {
		// The query is split on the pipe character, so the default yields two parts: the count and
		// sum computation, and the interval clause.
		String[] propertyAsStringArray = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsStringArray("searchUpdaters.CEPUpdaters.graph.query", "count , sum complexevent eventscount | interval auto", "\\|");
		SearchComplexQueryParser searchComplexQueryParser = new SearchComplexQueryParser();
		List<ComputationComplexQuery> computationsQueriesExternal = searchComplexQueryParser.createComputationsQueriesExternal(Arrays.asList(propertyAsStringArray));
		// Anything other than exactly one parsed computation, including null or an empty list,
		// aborts the update.
		if (computationsQueriesExternal == null || computationsQueriesExternal.size() != 1) {
			throw new CEPException("failed to initialize single computation function from query");
		}
		ComputationComplexQuery computationComplexQuery = computationsQueriesExternal.get(0);
		// The function is built over the complex-events model and the stored search result; init
		// must run before any event is processed.
		SearchDataComputationFunction function = SearchComputationHelper.createFunction(computationComplexQuery, model, searchDataResult, 100.0, null);
		function.init();
		// Rewinds the model so the loop starts at the first event; nextEvent returning null ends
		// the loop.
		model.goStart();
		for (SearchDataModelEvent searchDataModelEvent = model.nextEvent(); searchDataModelEvent != null; searchDataModelEvent = model.nextEvent()) {
			SearchDataComputationFunctionQuery q = new SearchDataComputationFunctionQuery();
			q.setEvent(searchDataModelEvent);
			function.processEvent(q);
		}
		// doFinal runs after the last event so the function can complete its result before
		// getResultModel is read.
		SearchDataDoFinalRequest searchDataDoFinalRequest = new SearchDataDoFinalRequest();
		function.doFinal(searchDataDoFinalRequest);
		return function.getResultModel();
	}

}
