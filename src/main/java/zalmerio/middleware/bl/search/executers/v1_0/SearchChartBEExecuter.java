/*
 * Serves the chart panel of a search as a data view. executeSearchProcess hands off to the
 * inherited executeSearchProcessWithState. createView builds a fresh UI state from the handler's
 * search model and has the handler fill a chart panel from it. It then strips the chart's fixed
 * size and lets the parent's updateNeedToCreateChart decide whether the client must build the
 * chart again. forceReloadOption must be set before createView runs to have any effect, and
 * getModelStatus reports RUNNING while the handler says model data is still running.
 */
package zalmerio.middleware.bl.search.executers.v1_0;

import jakarta.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;

import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.context.SearchUIChartComponentContext;
import zalmerio.eye.search.ui.SearchUIStateRequest;
import zalmerio.eye.search.ui.helper.SearchUpdateStateHelper;
import zalmerio.eye.search.ui.model.data.UIDataModel;
import zalmerio.eye.search.ui.state.SearchUIState;
import zalmerio.eye.search.ui.state.SearchUIViewState;
import zalmerio.middleware.bl.commons.view.common.DataView;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.search.executers.enums.State;
import zalmerio.middleware.bl.search.pojo.Chart;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;
import zalmerio.middleware.bl.search.pojo.UISearchModel;
import zalmerio.middleware.bl.search.pojo.searchpanels.ChartPanel;

public class SearchChartBEExecuter extends SearchChartMetaBEExecuter {
	
	protected SearchUIState uiState;	
	/**
	 * False by default; when true, each createView call raises the chart context's force-load view
	 * option flag before the UI state is built.
	 */
	protected boolean forceReloadOption=false;

	public SearchChartBEExecuter(HttpServletRequest request, GetMetaParams getMetaParams) {
		super(request, getMetaParams, "search-chart", "search-chart");
	}

	@Override
	protected Object executeSearchProcess() throws Exception {
		return executeSearchProcessWithState();
	}

	@Override
	protected ZalmerioView createView(UIDataModel uiDataModel) {

		SearchModel model=handler.getModel();
		
		if (forceReloadOption) {
			SearchUIChartComponentContext uiChartContext = model.getContext().getUIChartContext();
			uiChartContext.setNeedToForceLoadViewOption(true);
		}
		
		uiState=new SearchUIState();
		SearchUIStateRequest searchUIStateRequest=new SearchUIStateRequest();				
		// The request asks for both a search state update and chart creation, so the state passed
		// to updateSearchState and getChartPanel always carries both flags.
		searchUIStateRequest.setNeedToUpdateSearchState(true);
		searchUIStateRequest.setNeedToCreateChart(true);		
		uiState.setRequest(searchUIStateRequest);
		// The view state comes from the current UI state, falling back to the previous UI state,
		// else null; e.g. no current state but an existing previous state yields the previous
		// state's view state.
		uiState.setViewState(model.getCurrentUIState()!=null ? model.getCurrentUIState().getViewState() :
			model.getPreviousUIState()!=null ? model.getPreviousUIState().getViewState() : null );
		// Copies the model's view type and view group type onto whichever view state was picked; a
		// null view state is skipped.
		updateViewTypeInViewState(uiState.getViewState(), model);
		
		SearchUpdateStateHelper.updateSearchState("search", true, model, uiState);
		
		UISearchModel uiSearchModel= new UISearchModel();		
		handler.getChartPanel(null, uiState, uiSearchModel);
		
		// The panel is read back from the UISearchModel that getChartPanel filled, not from a
		// return value.
		ChartPanel chartPanel = uiSearchModel.getChartPanel();
		removeWidthHeightFromChart(chartPanel);
		updateNeedToCreateChart(chartPanel);
		
		return new DataView<ChartPanel>(chartPanel);
	}
	
	private void updateViewTypeInViewState(SearchUIViewState viewState, SearchModel searchModel) {
		if (viewState != null) {
			viewState.setViewType(searchModel.getViewType());
			viewState.setViewGroupType(searchModel.getViewGroupType());
		}
	}

	/**
	 * Marks the chart's height and width as unset with -1 and deletes the "height" and "width"
	 * keys inside the chart JSON's "chart" entry. A null panel, chart or JSON, or a "chart" value
	 * that is not a JSONObject, leaves that part untouched.
	 */
	protected void removeWidthHeightFromChart(ChartPanel chartPanel) {
		if(chartPanel==null){
			return;
		}

		Chart chart=chartPanel.getChart();
		if(chart!=null){
			chart.setChartHeight(-1);
			chart.setChartWidth(-1);

			JSONObject chartJson = chart.getChartJson();
			if(chartJson!=null){
				Object object = chartJson.get("chart");
				if(object instanceof JSONObject){
					((JSONObject)object).remove("height");
					((JSONObject)object).remove("width");
				}
			}
		}
	}
	
	@Override
	public State getModelStatus(){
		// Unlike the data executer, no preset status is consulted here; only the handler's running
		// flag decides.
		boolean modelRunning = handler.isModelDataRunning();
			
		if(modelRunning){
			return State.RUNNING;
		}
		
		return State.DONE;
	}

	public boolean isForceReloadOption() {
		return forceReloadOption;
	}

	public void setForceReloadOption(boolean forceReloadOption) {
		this.forceReloadOption = forceReloadOption;
	}
	
}
