/*
 * Produces the events table view of a search. updateUISearchModel moves the model to a requested
 * page and sets records per page from a table configuration. It then runs the handler's event
 * search and builds a view through the handler's view builder, attaching a status message when the
 * view is a table, and stores the panel in the result. The table config path, page number and PDF
 * export setters must be called before the search runs. getModelStatus widens the parent status so
 * that page loading, or a first request on a model of data type 0, still counts as running.
 */
package zalmerio.middleware.bl.search.executers.v1_0;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchModelCustomStatus;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.context.DataViewMode;
import zalmerio.eye.search.ui.model.SearchUITableDataModel;
import zalmerio.eye.search.ui.state.SearchPrefsRequest;
import zalmerio.middleware.bl.commons.configuration.Config;
import zalmerio.middleware.bl.commons.configuration.TableConfig;
import zalmerio.middleware.bl.commons.configuration.DefaultTableMeta;
import zalmerio.middleware.bl.commons.configuration.TableMeta;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.commons.view.table.TableView;
import zalmerio.middleware.bl.search.executers.enums.State;
import zalmerio.middleware.bl.search.pojo.GetDataParams;
import zalmerio.middleware.bl.search.pojo.searchpanels.SearchPanelResult;
import zalmerio.middleware.bl.search.pojo.searchpanels.SearchZalmeRioViewPanel;

public class SearchEventsBEExecuter extends SearchDataBEExecuter {

	protected String tableConfigPath;
	protected Integer pageNumber;
	protected DataViewMode viewMode;
	protected Boolean isExportToPdf;

	public SearchEventsBEExecuter(HttpServletRequest request, GetDataParams dataParams) {
		super(request, dataParams);
	}
	
	@Override
	protected Object executeSearchProcess() throws Exception {
		return executeSearchProcessWithState();
	}
	
	@Override
	protected void updateUISearchModel(SearchPanelResult res){
		SearchZalmeRioViewPanel searchZalmeRioViewPanel = new SearchZalmeRioViewPanel();

		SearchModel model = handler.getModel();
		
		if (model == null) {
			log.error("SearchModel is null in SearchEventsBEExecuter");
			// With no model, res is left without a result.
			return;
		}

		// Only a page that differs from the model's current page triggers a "showPageResults"
		// result update; a null pageNumber keeps the current page.
		if (pageNumber != null && model.getCurrentRecordsPage() != pageNumber.intValue()) {
			model.setCurrentRecordsPage(pageNumber);
			model.updateCurrentResult("showPageResults",null,this.getUserContext());
		}
		
		// The prefs request is filled before the search so the table config's page size reaches
		// executeSearchToGetEvents.
		SearchPrefsRequest searchPrefsRequest=new SearchPrefsRequest();
		updateSearchPrefsRequest(searchPrefsRequest);
		
		handler.executeSearchToGetEvents(getDataParams, isExportToPdf,searchPrefsRequest);
		viewBuilder = handler.getViewRepresentation();
		// Without a view builder, res still receives an empty SearchZalmeRioViewPanel.
		if (viewBuilder != null) {

			ZalmerioView zalmerioView = handler.getZalmerioView();
			
			if(zalmerioView instanceof TableView){
				addStatusMessageToTableMata(model, (TableView)zalmerioView);
			}
			
			ZalmerioView view = viewBuilder.buildViewFromModel(zalmerioView);
			searchZalmeRioViewPanel = new SearchZalmeRioViewPanel(view);
		}

		res.setResult(searchZalmeRioViewPanel);
	}
	
	private void updateSearchPrefsRequest(SearchPrefsRequest searchPrefsRequest) {
		// A null path leaves the prefs request untouched; records per page is set only when the
		// path resolves to a table view whose config is a TableConfig.
		if(this.tableConfigPath==null){
			return;
		}
		
		TableView tableView = SearchUtil.getTableView(tableConfigPath, false);
		
		if(tableView!=null){
			Config config=tableView.getConfig();
			if(config instanceof TableConfig){
				int resultPerPage=((TableConfig)config).getResultPerPage();
				
				searchPrefsRequest.setRecordsPerPage(resultPerPage);
			}
		}
	}

	/**
	 * The message is the model's current status when it is non-empty. Otherwise it is "Fetching
	 * data..." only when the current table data model has a last update above 0 and model data is
	 * still running, else null, which overwrites any earlier message. A table without meta gets a
	 * DefaultTableMeta first.
	 */
	protected void addStatusMessageToTableMata(SearchModel model, TableView tableView) {
		if(tableView==null){
			return;
		}
		
		TableMeta meta=tableView.getMeta();
				
		if(meta==null){
			meta=new DefaultTableMeta();
			tableView.setMeta(meta);
		}
		
		String statusMessage=null;
		
		String currentStatus = model.getCurrentStatus();
		if(currentStatus!=null && currentStatus.length()>0){
			statusMessage=currentStatus;
		}
		else{
			
			if(model.getCurrentResult()!=null){
				SearchUITableDataModel tableDataModel = model.getCurrentResult().getTableDataModel();
				
				if(tableDataModel!=null){
					int lastUpdate = tableDataModel.getLastUpdate();
					
					if(lastUpdate>0){
						boolean modelRunning = handler.isModelDataRunning();
						
						if(modelRunning){
							statusMessage="Fetching data...";
						}
					}
				}
			}
		}
		
		meta.setStatusMessage(statusMessage);
	}

	public void setTableConfigPath(String tableConfigPath) {
		this.tableConfigPath = tableConfigPath;
	}
	
	public void setPageNumber(Integer pageNumber) {
		this.pageNumber = pageNumber;
	}
	
	public void setViewMode(String viewMode){
		this.viewMode=DataViewMode.getDataViewMode(viewMode);
	}

	public void setExportToPdf(Boolean exportToPdf) {
		this.isExportToPdf = exportToPdf;
	}
	
	@Override
	public State getModelStatus(){

		SearchModel searchModel = handler.getModel();
		State modelStatus = super.getModelStatus();
		
		// Example: parent DONE, custom status not LOADING_PAGE_RESULTS, data type 0 and a first
		// request gives RUNNING; the same case with data type 1 gives DONE.
		boolean isStillRunning=(modelStatus==State.RUNNING || searchModel.getCustomStatus()==SearchModelCustomStatus.LOADING_PAGE_RESULTS);
		
		if(!isStillRunning){
			isStillRunning= searchModel.getDataType() == 0 && getDataParams.getFirst();
		}
		
		if(isStillRunning){
			return State.RUNNING;
		}
		
		return State.DONE;
	}

}
