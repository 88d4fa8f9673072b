/*
 * Builds chart data for complex-event results by feeding each event into a computation function
 * built from a configured query, then writing that function's result into a
 * CEPEventChartUIDataModel. The model is stored under a fixed key in the UIDataModelManager.
 * preInit and init create that model, or reuse the existing one. init also builds the function,
 * but only if a search data result was set beforehand. updateWithComplexEvent streams events into
 * the function, doFlush publishes an interim result from a clone, and doFinal publishes the final
 * chart. When the model is not updating statistics and carries meta data, doFinal computes the
 * chart from that meta data with a separate meta query instead.
 */
package zalmerio.eye.search.ui.cep;

import java.util.Arrays;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.computation.SearchComputationHelper;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventsModel;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.parser.SearchComplexQueryParser;
import zalmerio.eye.search.ui.model.data.UIDataModelManager;

public class CEPEventModelChartUpdater extends CEPEventUIDataUpdater {
	
	/**
	 * Key under which preInit and init register the chart model with the data manager, so readers
	 * of that key see the instance this updater fills.
	 */
	public static final String TRIX_CHART_MODEL_KEY = SearchConstants.ContextPrefixes.getCepCollapsedViewKey("trix-chart");
	
	/**
	 * Created in init; while it is null, doFinal, doFlush and updateWithComplexEvent all return
	 * without doing anything.
	 */
	protected SearchDataComputationFunction function = null;
	/**
	 * Created on the first event and reused for every later one, with only its event swapped
	 * before each processEvent call.
	 */
	protected SearchDataComputationFunctionQuery reuseFunctionQuery = null;

	@Override
	public void preInit(UIDataModelManager dataManager) {
		// With the force-update property on (the default), the chart model is registered before
		// events are processed; with it off, preInit does nothing and init does the registration.
		boolean updateDuringEventsProcess = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchUpdaters.CEPUpdaters.graph.forceUpdateDuringEventsProcess",true);
		if(updateDuringEventsProcess) {
			CEPEventChartUIDataModel cepNodeOvertimeChartUIDataModel = (CEPEventChartUIDataModel)getUiDataModel();
			if(cepNodeOvertimeChartUIDataModel == null) {
				cepNodeOvertimeChartUIDataModel = new CEPEventChartUIDataModel();
			}
			setUiDataModel(cepNodeOvertimeChartUIDataModel);
			if(dataManager != null){
				dataManager.setModel(TRIX_CHART_MODEL_KEY,cepNodeOvertimeChartUIDataModel);
			}
		}
	}

	@Override
	public void init(UIDataModelManager dataManager, SearchResultComplexEventsModel model) {
		boolean updateDuringEventsProcess = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchUpdaters.CEPUpdaters.graph.forceUpdateDuringEventsProcess",true);
		// With the force flag off, a model without a delegate data model makes init stop here, so
		// function stays as it was and later calls may return early.
		if(!updateDuringEventsProcess && model != null){
			if(model.getDelegateDataModel() == null){
				return;
			}
		}

		// search for values table or over time graph
		
		// property = count | interval auto

		String[] computationQueries = Configuration.getInstance().getPropertiesManager().getPropertyAsStringArray("searchUpdaters.CEPUpdaters.graph.query", "count | interval auto", "\\|");
		String[] firstQuery = new String[]{computationQueries[0]};

		SearchComplexQueryParser searchComplexQueryParser = new SearchComplexQueryParser();
		List<ComputationComplexQuery> computationsQueriesExternal = null;
		try {
			// Any parser exception is dropped, so a failed parse and an empty parse both end in
			// the CEPException below.
			computationsQueriesExternal = searchComplexQueryParser.createComputationsQueriesExternal(Arrays.asList(computationQueries));
		}catch (Exception e){

		}
		if(computationsQueriesExternal == null || computationsQueriesExternal.size() == 0){
			throw new CEPException("failed to initialize single computation function from query " + computationQueries[0]);
		}

		// Reusing the instance from preInit keeps the object already registered under the key, so
		// the manager's reference stays valid.
		CEPEventChartUIDataModel cepNodeOvertimeChartUIDataModel = (CEPEventChartUIDataModel)getUiDataModel();
		if(cepNodeOvertimeChartUIDataModel == null) {
			cepNodeOvertimeChartUIDataModel = new CEPEventChartUIDataModel();
		}
		setUiDataModel(cepNodeOvertimeChartUIDataModel);
		if(dataManager != null){
			dataManager.setModel(TRIX_CHART_MODEL_KEY,cepNodeOvertimeChartUIDataModel);
		}
		
		// The function is only built if setSearchDataResult ran before init; otherwise function
		// keeps its previous value, null on a fresh updater.
		if(searchDataResult != null) {
			// Only the first parsed query drives the chart, with the fixed value 100 and a null
			// last argument.
			function = SearchComputationHelper.createFunction(computationsQueriesExternal.get(0), model, searchDataResult, (double) 100, null);
			function.init();
		}
	}
	
	@Override
	public void doFinal(UIDataModelManager dataManager, SearchResultComplexEventsModel model) {
		CEPEventChartUIDataModel uiDataModel = (CEPEventChartUIDataModel)getUiDataModel();
		if(uiDataModel == null){
			return;
		}
		if(function == null){
			return;
		}
		SearchResultDataModel resultModel = null;
		// Meta path: over-time meta data is first converted to table form, then the configured
		// meta query runs on it; a failure is logged and leaves resultModel null.
		if(!model.isUpdateStatistics() && model.getMetaDataModel() != null){
			SearchResultDataModel metaDataModel = model.getMetaDataModel();
			if(metaDataModel instanceof SearchResultOverTimeDataModel ) {
				SearchResultOverTimeDataModel oevrtimeModel = (SearchResultOverTimeDataModel) metaDataModel;
				metaDataModel = oevrtimeModel.convertOverTimeToTableDataModel();
			}
			String[] computationQueries = Configuration.getInstance().getPropertiesManager().getPropertyAsStringArray("searchUpdaters.CEPUpdaters.graph.meta.query", "sum count as count , sum total events as eventscount | interval auto", "\\|");
			try {
				resultModel = CEPUIHelper.computeOverTimeUsingFunction(metaDataModel, searchDataResult, computationQueries);
			}catch (Exception e){
				log.error("Failed to compute over time model for complex event model", e);
			}
		}
		else{
			// compute values data table
			function.doFinal();
			resultModel = function.getResultModel();
		}
		// A null result leaves the previous chart data and timestamp in place.
		if(resultModel != null) {
			uiDataModel.setChartDataModel(resultModel);
			uiDataModel.setLastUpdated(System.currentTimeMillis());
		}
	}
	
	@Override
	public void doFlush(UIDataModelManager dataManager, SearchResultComplexEventsModel model) {
		// Interim flushing is off unless the graph flush property is set.
		if(!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchUpdaters.CEPUpdaters.graph.flush",false)){
			return;
		}
		CEPEventChartUIDataModel uiDataModel = (CEPEventChartUIDataModel)getUiDataModel();
		if(uiDataModel == null){
			return;
		}
		if(function == null){
			return;
		}
		try {
			// A clone is finalized so the live function can keep receiving events; if cloning is
			// not supported, the flush is skipped without a trace.
			SearchDataComputationFunction tmpFunction = (SearchDataComputationFunction) function.clone();
			tmpFunction.doFinal();
			SearchResultDataModel resultModel = tmpFunction.getResultModel();
			if(resultModel != null) {
				uiDataModel.setChartDataModel(resultModel);
				uiDataModel.setLastUpdated(System.currentTimeMillis());
			}
		} catch (CloneNotSupportedException e) {
		}
	}

	@Override
	public void updateWithComplexEvent(SearchResultComplexEventsModel model, SearchDataModelComplexEvent event) {
		if(function != null){
			if(reuseFunctionQuery == null){
				reuseFunctionQuery = new SearchDataComputationFunctionQuery();
			} 
			reuseFunctionQuery.setEvent(event);
			try{
				// Exceptions from a single event are dropped so that the driver's event loop keeps
				// going.
				function.processEvent(reuseFunctionQuery);
			}catch (Exception e){
			}
		}
	}
}
