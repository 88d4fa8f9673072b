/*
 * Runs a search for events and turns the result into a view for the caller. The request
 * constructor creates a SearchHandler and gives it the request. The params constructor also gives
 * it the config from the GetDataParams and calls setModel. executeProcess then runs the search,
 * passing the PDF export flag through unchanged. It asks the handler for a view builder and builds
 * the view only when one exists. The no-arg constructor leaves the handler unset, so
 * executeProcess needs an instance built with a request.
 */
package zalmerio.middleware.bl.search.executers;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.search.SearchHandler;
import zalmerio.middleware.bl.search.pojo.GetDataParams;

public class SearchGetEventsDataBEExecuter extends BEExecuter
{
	private HttpServletRequest request;
	
	private SearchHandler handler;
	
	private GetDataParams getDataParams;
	

	private Boolean isExportToPdf;
	
	@Override
	public AuditMessage getAuditMessage() {
		return BEExecuter.NO_AUDIT;
	}

	public SearchGetEventsDataBEExecuter() {
		
	}
	
	public SearchGetEventsDataBEExecuter(HttpServletRequest request) {
		this.request = request;
		
		handler = new SearchHandler ();
		handler.setRequest (request);
		// Null until setExportToPdf is called, and passed to the handler as it is.
		this.isExportToPdf = null;
	}
	
	public SearchGetEventsDataBEExecuter(HttpServletRequest request, GetDataParams getDataParams) {
		this (request);
		this.getDataParams = getDataParams;
		// getDataParams must not be null here, since its config is read at once and setModel runs
		// only after the config is set.
		handler.setConfig (getDataParams.getConfig ());
		handler.setModel ();
	}
	
	@Override
	protected Object executeProcess() throws Exception {
		
		handler.executeSearchToGetEvents (getDataParams, isExportToPdf);
		// viewBuilder is the inherited field; the handler decides whether a view builder exists
		// for this search.
		viewBuilder = handler.getViewRepresentation ();
		
		if (viewBuilder != null)
		{
			ZalmerioView view = viewBuilder.buildViewFromModel (handler.getZalmerioView ());
			return view;
		}
		
		// With no view builder there is nothing to render, so the caller gets null rather than an
		// empty view.
		return null;
	}

	/**
	 * Left empty: this executer builds its view directly in executeProcess.
	 */
	protected void updateViewFromModel(ZalmerioView view, Object model) {
		
	}

	public GetDataParams getGetDataParams()
	{
		return getDataParams;
	}

	public void setGetDataParams(GetDataParams getDataParams)
	{
		this.getDataParams = getDataParams;
	}

	
	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public Boolean getExportToPdf()
	{
		return isExportToPdf;
	}

	public void setExportToPdf(Boolean exportToPdf)
	{
		this.isExportToPdf = exportToPdf;
	}
	
}
