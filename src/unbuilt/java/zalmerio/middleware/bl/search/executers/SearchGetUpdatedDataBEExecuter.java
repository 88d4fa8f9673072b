/*
 * Rebuilds the search UI model for updated search parameters. A SearchHandler gets the request and
 * config, and its CEP node limits are adjusted from the chart config. It then turns the params
 * into a UI response, a UI state and a search state, sets the model, and fills the top panels,
 * left panels and context into one UISearchModel. If the handler reports an error query, only the
 * error and search state are returned.
 */
package zalmerio.middleware.bl.search.executers;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.context.cep.CEPEventsUIViewUserPrefs;
import zalmerio.eye.search.ui.state.SearchUIPlusState;
import zalmerio.eye.search.ui.state.SearchUIState;
import zalmerio.eye.search.ui.state.SearchViewUIResponse;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.search.SearchHandler;
import zalmerio.middleware.bl.search.pojo.SearchErrorState;
import zalmerio.middleware.bl.search.pojo.SearchParams;
import zalmerio.middleware.bl.search.pojo.SearchState;
import zalmerio.middleware.bl.search.pojo.UISearchModel;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigObject;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;
import zalmerio.middleware.bl.search.pojo.config.view.TrixChartConfig;

public class SearchGetUpdatedDataBEExecuter extends BEExecuter
{
	private HttpServletRequest request;
		
	private SearchParams params;

	public SearchGetUpdatedDataBEExecuter (HttpServletRequest request, SearchParams params) {
		this.request = request;
		this.params = params;
	}
	

	
	@Override
	public AuditMessage getAuditMessage() {
		return BEExecuter.NO_AUDIT;
	}
	

	@Override
	protected Object executeProcess() throws Exception
	{
		// Filled step by step by the handler's panel and context methods below.
		UISearchModel res = new UISearchModel ();
		
		
		SearchHandler handler = new SearchHandler();
		handler.setRequest (request);
		
		SearchConfigWrapper config = params.getConfig ();
		handler.setConfig (config);
		
		// Runs before getUiResponse so the adjusted node limits are already in the user prefs when
		// the response is built.
		updateWithConfig (handler, config);
		
		SearchViewUIResponse uiResponse = handler.getUiResponse (params);
		
		
		SearchUIState uiState = handler.getUIState (uiResponse);
		
		SearchUIPlusState searchUIPlusState = handler.getSearchState (uiState);
				
		// Called again after the state lookups; updateWithConfig may already have called it
		// through its own chain.
		handler.setModel ();
		
		handler.getSearchTopPanels (uiResponse, uiState, res);
		handler.getSearchLeftPanels (searchUIPlusState, res);
		handler.getSearchContext (uiResponse, res); 
				
		// isErrorQuery gets the partly filled model and may record the error state in it.
		if (handler.isErrorQuery (uiResponse, res)) {
			//only error is released
			SearchErrorState errorState = res.getErrorState ();
			SearchState searchState = res.getSearchState ();
			
			// A fresh model drops the panel and context data, so the client receives only the
			// error and search state.
			res = new UISearchModel ();
			res.setErrorState (errorState);
			res.setSearchState (searchState);
		}
				
		
		
		return res;
	}
	
	
	/**
	 * Copies chart node limits from the config into the user's CEP view prefs on the handler's
	 * model context.
	 */
	protected void updateWithConfig (SearchHandler handler, SearchConfigWrapper config) {
		try 
		{
			
			if (config != null) {
				SearchConfigObject configObject = config.getConfigObject ();
				
				if (configObject != null) {
					// Any missing link in this chain throws, is caught below, and leaves the prefs
					// unchanged.
					TrixChartConfig trixChartConfig = configObject.getView ().getChart ().getTrixChartConfig ();
					
					SearchContext context = handler.setModel ().getModel ().getContext ();
					CEPEventsUIViewUserPrefs cepEventsUIViewPrefs = context.getCEPEventsUIViewPrefs ();
					int maxCollapsedViewNodes = trixChartConfig.getMaxCollapsedViewNodes ();
					int maxDrillDownViewNodes = trixChartConfig.getMaxDrillDownViewNodes ();
					
					// The property defaults to true. With it on, the larger value wins: a chart
					// limit of 50 and a pref of 100 gives 100. With it off, the chart's 50
					// replaces the pref.
					if (Configuration.getInstance ().getPropertiesManager ().getPropertyAsBoolean ("zalmerio.eye.search.ui.cep.maxNumOfNodes.useSystemAsMin", true)) {
						maxCollapsedViewNodes = Math.max (maxCollapsedViewNodes, cepEventsUIViewPrefs.getMaxCollapsedViewNodes ());
						maxDrillDownViewNodes = Math.max (maxDrillDownViewNodes, cepEventsUIViewPrefs.getMaxDrillDownViewNodes ());
					}
					
					cepEventsUIViewPrefs.setMaxCollapsedViewNodes (maxCollapsedViewNodes);
					cepEventsUIViewPrefs.setMaxDrillDownViewNodes (maxDrillDownViewNodes);
					
				}
			
			} // config != null
		}
		catch (Exception exc) {
			//not updated 
		}
	}
	
}
