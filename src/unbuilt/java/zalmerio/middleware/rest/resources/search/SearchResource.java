/*
 * Maps the search REST API under /search to business executers. Each handler builds an executer
 * from the HTTP request and its input, then wraps the call in a BERequest through createRequest.
 * That request gets a descriptive name and, for the form-saving endpoints, a permission list. The
 * handler returns whatever proccessRequest produces. A few handlers first assemble a SearchHandler
 * themselves, with config, request and model, before giving it to the executer. Endpoints that
 * update the search model or fetch events data also copy SearchHandler.SEARCH_ID_HEADER onto the
 * response via WebUtil.
 */
package zalmerio.middleware.rest.resources.search;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.util.WebUtil;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.administration.Monitors.pojo.SaveSearchMonitorDetailed;
import zalmerio.middleware.bl.manager.administration.savedsearches.pojo.SavedSearch;
import zalmerio.middleware.bl.search.SearchHandler;
import zalmerio.middleware.bl.search.executers.ChangeDataViewModeBEExecutor;
import zalmerio.middleware.bl.search.executers.DirectSearchAPIBEExecuter;
import zalmerio.middleware.bl.search.executers.GetEventRawDataBEExecutor;
import zalmerio.middleware.bl.search.executers.GetIsFirstSearchBEExecuter;
import zalmerio.middleware.bl.search.executers.LoadMoreBEExecuter;
import zalmerio.middleware.bl.search.executers.LoadSearchBEExecuter;
import zalmerio.middleware.bl.search.executers.SearchConfigsBEExecuter;
import zalmerio.middleware.bl.search.executers.SearchExecuterUtil;
import zalmerio.middleware.bl.search.executers.SearchGetAnalyticBEExecuter;
import zalmerio.middleware.bl.search.executers.SearchGetEventsDataBEExecuter;
import zalmerio.middleware.bl.search.executers.SearchGetEventsLimitBEExecuter;
import zalmerio.middleware.bl.search.executers.SearchGetFormBEExecuter;
import zalmerio.middleware.bl.search.executers.SearchGetTopSummaryBEExecuter;
import zalmerio.middleware.bl.search.executers.SearchGetUpdatedDataBEExecuter;
import zalmerio.middleware.bl.search.executers.SearchHistoryBEExecuter;
import zalmerio.middleware.bl.search.executers.SearchInfoBEExecuter;
import zalmerio.middleware.bl.search.executers.SearchSaveFormBEExecuter;
import zalmerio.middleware.bl.search.executers.SearchUpdateEventsLimitBEExecuter;
import zalmerio.middleware.bl.search.executers.ShareSearchBEExecuter;
import zalmerio.middleware.bl.search.executers.ShareSearchFormBEExecuter;
import zalmerio.middleware.bl.search.executers.ShareSearchUrlBEExecuter;
import zalmerio.middleware.bl.search.executers.TimeMenuBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.pojo.UpdateEventsLimitBEExecutor;
import zalmerio.middleware.bl.search.pojo.DirectSearchAPIRequest;
import zalmerio.middleware.bl.search.pojo.GetDataParams;
import zalmerio.middleware.bl.search.pojo.LoadMoreItem;
import zalmerio.middleware.bl.search.pojo.LoadSearchParams;
import zalmerio.middleware.bl.search.pojo.SearchItem;
import zalmerio.middleware.bl.search.pojo.SearchParams;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;
import zalmerio.middleware.bl.search.pojo.enums.LoadMoreType;
import zalmerio.middleware.bl.search.pojo.forms.Gadget;
import zalmerio.middleware.bl.search.pojo.searchpanels.UpdateViewParams;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("/search")
@Tag(name = "SEARCH API", description = "this is the root of the search api")
public class SearchResource extends ZalmeRioRestResource {

	@POST
	@Path("/update-search-model")
	@Produces(MediaType.APPLICATION_JSON)
	@Operation(summary = "this is important end point that update the search model")
	public Response getUpdatedSearchModel(@Context HttpServletRequest request, SearchParams params) {
		// Shares updateSearchModel with /update-sources; only the name put into the BERequest
		// differs.
		return updateSearchModel(request, params, "get updated search model");
	}

	/**
	 * Runs a SearchGetUpdatedDataBEExecuter, then adds the search-id header to whatever response
	 * proccessRequest returned. The header step needs the request too, because addHeaderToResponse
	 * receives it alongside the response.
	 */
	private Response updateSearchModel(HttpServletRequest request, SearchParams params, String restName) {
		SearchGetUpdatedDataBEExecuter executer = new SearchGetUpdatedDataBEExecuter(request,params);
		BERequest req = createRequest(request, restName, null);
		Response response = proccessRequest(executer, req);
		response = WebUtil.addHeaderToResponse(request, response, SearchHandler.SEARCH_ID_HEADER);
		return response;
	}

	@POST
	@Path("/update-sources")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateSources(@Context HttpServletRequest request, SearchParams params) {
		// Same executer and header handling as /update-search-model, so both paths update the
		// model the same way; only the request name differs.
		return updateSearchModel(request, params, "update sources");
	}
	
	@GET
	@Path("/{id}/top-summary")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTopSummary(@Context HttpServletRequest request, @PathParam("id") String id) {
		// The path id is turned into the executer's parameters by
		// SearchExecuterUtil.buildGetMetaParams rather than being passed as a raw string.
		SearchGetTopSummaryBEExecuter executor = new SearchGetTopSummaryBEExecuter(request,SearchExecuterUtil.buildGetMetaParams(id));
		BERequest req = createRequest(request, "get search top summary", null);
		Response response = proccessRequest(executor, req);
		return response;
	}
	
	@POST
	@Path("/get-events-data")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getEventsData(@Context HttpServletRequest request, GetDataParams getDataParams) {
		SearchGetEventsDataBEExecuter executer = new SearchGetEventsDataBEExecuter(request,getDataParams);
		BERequest req = createRequest(request, "get events data", null);
		Response response = proccessRequest(executer,req);
		// Same search-id header step as updateSearchModel, applied after processing.
		response = WebUtil.addHeaderToResponse(request, response, SearchHandler.SEARCH_ID_HEADER);
		return response;
	}
	
	@POST
	@Path("/get-analytic-table")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAnalytic(@Context HttpServletRequest request, SearchItem item) {
		SearchGetAnalyticBEExecuter executer = new SearchGetAnalyticBEExecuter(request,item);
		// item.getId() is read while building the request name, so a missing body throws
		// NullPointerException before the executer runs.
		BERequest req = createRequest(request, "get analytic table for "+item.getId(), null);
		return proccessRequest(executer, req);
	}
	
	
	@GET
	@Path("/history")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSearchHistory(@Context HttpServletRequest request, @QueryParam("searchId") String searchId) {
		SearchHistoryBEExecuter executer = new SearchHistoryBEExecuter(request);
		// The handler's config carries only the search id. setModel is called after both the
		// request and the config are set, the same order loadMore uses.
		SearchHandler handler = new SearchHandler();
		handler.setRequest(request);
		SearchConfigWrapper config = new SearchConfigWrapper();
		config.setSearchId(searchId);
		handler.setConfig(config);
		handler.setModel();
		executer.setHandler(handler);
		BERequest req = createRequest(request, "get search history",null);
		return proccessRequest(executer,req);
	}
	
	@GET
	@Path("time-menu")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTimeMenu(@Context HttpServletRequest request) {
		TimeMenuBEExecuter executer = new TimeMenuBEExecuter();
		BERequest req = createRequest(request, "get time menu", null);
		return proccessRequest(executer,req);
	}
	
	@POST
	@Path("/loadMore")
	@Produces(MediaType.APPLICATION_JSON)
	public Response loadMore(@Context HttpServletRequest request, LoadMoreItem item) {
		// Config comes from the posted item. The model is built and then updated with the item
		// before either executer is chosen, so both branches get the same prepared handler.
		SearchHandler handler = new SearchHandler();
		handler.setConfig(item.getConfig());
		handler.setRequest(request);
		handler.setModel();
		handler.updateModelWithLoadMoreItem(item);
		BEExecuter executer;
		String restName = "";
		// The two history types go to SearchHistoryBEExecuter and every other type goes to
		// LoadMoreBEExecuter. A POPULAR_HISTORY item, for example, gets the name "load more search
		// or recent history".
		if(LoadMoreType.POPULAR_HISTORY.equals(item.getItem()) || LoadMoreType.RECENT_HISTORY.equals(item.getItem())) {
			SearchHistoryBEExecuter searchHistoryBEExecuter = new  SearchHistoryBEExecuter(request);
			searchHistoryBEExecuter.setHandler(handler);
			executer = searchHistoryBEExecuter;
			restName = "load more search or recent history";
		}
		else{
			LoadMoreBEExecuter loadMoreBEExecuter = new LoadMoreBEExecuter(request,item);
			loadMoreBEExecuter.setHandler(handler);
			executer = loadMoreBEExecuter;
			// A null item type fails both equals checks and lands here, where getType() throws
			// NullPointerException.
			restName = "load more "+item.getItem().getType()+" items";
		}
		BERequest req = createRequest(request, restName, null);
		return proccessRequest(executer,req);
	}
	
	@GET
	@Path("/forms")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getForm(@Context HttpServletRequest request, @QueryParam("type") String type) {
		SearchGetFormBEExecuter executer = new SearchGetFormBEExecuter(type);
		// The type is concatenated into the request name as is; a missing type yields "get save
		// null form".
		BERequest req = createRequest(request, "get save "+type+" form", null);
		return proccessRequest(executer, req);
	}
	
	@POST
	@Path("/forms/savesearch")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response saveForm(@Context HttpServletRequest request, SavedSearch saveSearch) {
		// The three saveForm overloads differ only in path and body type. Each sets a type string
		// on SearchSaveFormBEExecuter and passes createRequest one permission name, here
		// "SaveSearches".
		SearchSaveFormBEExecuter executer = new SearchSaveFormBEExecuter(saveSearch,request);
		executer.setType("savesearch");
		List<String> permissions = new ArrayList<String>();
		permissions.add("SaveSearches");
		BERequest req = createRequest(request, "save savesearch form", permissions);
		return proccessRequest(executer, req);
	}
	
	@POST
	@Path("/forms/gadget")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response saveForm(@Context HttpServletRequest request, Gadget gadget) {
		// Gadget variant: type "gadget" with the "editDashboard" permission handed to
		// createRequest.
		SearchSaveFormBEExecuter executer = new SearchSaveFormBEExecuter(gadget,request);
		executer.setType("gadget");
		List<String> permissions = new ArrayList<String>();
		permissions.add("editDashboard");
		BERequest req = createRequest(request, "save gadget form", permissions);
		return proccessRequest(executer, req);
	}
	
	@POST
	@Path("/forms/monitor")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response saveForm(@Context HttpServletRequest request, SaveSearchMonitorDetailed monitor) {
		// Monitor variant: type "monitor" with the "addVerify" permission handed to createRequest.
		SearchSaveFormBEExecuter executer = new SearchSaveFormBEExecuter(monitor,request);
		executer.setType("monitor");
		List<String> permissions = new ArrayList<String>();
		permissions.add("addVerify");
		BERequest req = createRequest(request, "save monitor form", permissions);
		return proccessRequest(executer, req);
	}
	
	@GET
	@Path("/is-first")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getIsFirst(@Context HttpServletRequest request, @QueryParam("searchId") String searchId) {
		GetIsFirstSearchBEExecuter executer = new GetIsFirstSearchBEExecuter(request);
		// Handler setup mirrors /history, but setModel is not called, so the executer receives a
		// handler holding only the request and a config with the search id.
		SearchHandler handler = new SearchHandler();
		handler.setRequest(request);
		SearchConfigWrapper config = new SearchConfigWrapper();
		config.setSearchId(searchId);
		handler.setConfig(config);
		executer.setHandler(handler);
		BERequest req = createRequest(request, "get is first search", null);
		return proccessRequest(executer, req);
	}

	@GET
	@Path("/share-search")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getShareSearchUrl(@Context HttpServletRequest request, @QueryParam("searchId") String searchId) {
		ShareSearchBEExecuter executer = new ShareSearchBEExecuter(request);
		executer.setSearchId(searchId);
		BERequest req = createRequest(request, "get share search link", null);
		return proccessRequest(executer, req);
	}
	
	@GET
	@Path("/load-search")
	@Produces(MediaType.APPLICATION_JSON)
	public Response loadSearchModel(@Context HttpServletRequest request, @QueryParam("savedSearchId") String savedSearchId, @QueryParam("searchId") String searchModelId) {
		// GET form of /load-search: ids come from query parameters, and either may be null when
		// omitted.
		LoadSearchBEExecuter executer = new LoadSearchBEExecuter(request,savedSearchId,searchModelId);
		BERequest req = createRequest(request, "load search using searchId", null);
		return proccessRequest(executer,req);
	}
	
	@POST
	@Path("/load-search")
	@Produces(MediaType.APPLICATION_JSON)
	public Response loadSearchModel(@Context HttpServletRequest request, LoadSearchParams params) {
		// POST form of the same path: the same executer class is built from a LoadSearchParams
		// body instead of separate ids.
		LoadSearchBEExecuter executer = new LoadSearchBEExecuter(request,params);
		BERequest req = createRequest(request, "load search using LoadSearchParams", null);
		return proccessRequest(executer,req);
	}
	
	@GET
	@Path("url")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSearchUrl(@Context HttpServletRequest request, @QueryParam("searchId") String searchId) {
		ShareSearchUrlBEExecuter shareSearchUrlBEExecuter = new ShareSearchUrlBEExecuter(request);
		shareSearchUrlBEExecuter.setSearchId(searchId);
		BERequest req = createRequest(request, "Get current search url", null);
		return proccessRequest(shareSearchUrlBEExecuter,req);
	}
	
	@GET
	@Path("share-search-form")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getShareSearchForm(@Context HttpServletRequest request, @QueryParam("type") String type) {
		ShareSearchFormBEExecuter shareSearchFormBEExecuter = new ShareSearchFormBEExecuter();
		// The form type comes straight from the query string and may be null.
		shareSearchFormBEExecuter.setType(type);
		BERequest req = createRequest(request, "Get Share Search Form",null);
		return proccessRequest(shareSearchFormBEExecuter, req);
	}
	
	@GET
	@Path("/configs")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSearchConfigs(@Context HttpServletRequest request) {
		SearchConfigsBEExecuter executer = new SearchConfigsBEExecuter();
		BERequest req = createRequest(request, "get search configs", null);
		return proccessRequest(executer, req);
	}
	
	@POST
	@Path("execute")
	@Produces(MediaType.APPLICATION_JSON)
	public Response runDirectSearchAPI(@Context HttpServletRequest request, DirectSearchAPIRequest searchRequest) {
		// The whole posted DirectSearchAPIRequest goes to the executer together with the HTTP
		// request.
		DirectSearchAPIBEExecuter executor = new DirectSearchAPIBEExecuter(request,searchRequest);
		BERequest req = createRequest(request, "execute direct search api",null);
		return proccessRequest(executor,req);
	}
	
	@POST
	@Path("/change-data-view-mode")
	@Produces(MediaType.APPLICATION_JSON)
	public Response changeDataViewMode(@Context  HttpServletRequest request, UpdateViewParams updateViewParams ) {
		ChangeDataViewModeBEExecutor executor = new ChangeDataViewModeBEExecutor(request,updateViewParams);
		BERequest req = createRequest(request, "set search data view mode", null);
		return proccessRequest(executor, req);
	}
	
	@POST
	@Path("/{type}/{id}/update-selected-events-limit")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateTrixSelectedDuration(@Context HttpServletRequest request, @PathParam("id") String id, GetDataGenericInput getDataGenericInput) {
		// The path id is wrapped into a SearchConfigWrapper by SearchExecuterUtil, and the posted
		// GetDataGenericInput is passed alongside it. Only id is bound, so the {type} segment
		// accepts any value.
		UpdateEventsLimitBEExecutor executer = new UpdateEventsLimitBEExecutor(request,SearchExecuterUtil.buildSearchConfigWrapper(id), getDataGenericInput);
		BERequest req = createRequest(request, "update events limit", null);
		Response response = proccessRequest(executer, req);
		return response;
	}
	
	@POST
	@Path("/get-event-raw-data")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getRawData(@Context HttpServletRequest request, @QueryParam("logId") String logId, @QueryParam("dataReference") String dataReference) {
		// Although this is a POST, both inputs come from the query string; the executer gets only
		// these two values, not the HTTP request.
		GetEventRawDataBEExecutor executor = new GetEventRawDataBEExecutor(logId, dataReference);
		BERequest req = createRequest(request, "get event raw data",null);
		return proccessRequest(executor,req);
	}
	
	@GET
	@Path("/info")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSearchInfo(@Context HttpServletRequest request) {
		SearchInfoBEExecuter executer = new SearchInfoBEExecuter();
		BERequest req = createRequest(request, "get search info", null);
		return proccessRequest(executer, req);
	}
	
	@GET
	@Path("/{id}/events-limit")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getEventsLimit(@Context HttpServletRequest request, @PathParam("type") String type, @PathParam("id") String id) {
		// The path id is wrapped by the same SearchExecuterUtil.buildSearchConfigWrapper used by
		// the update endpoints, so reads and updates address a search the same way.
		SearchGetEventsLimitBEExecuter executer = new SearchGetEventsLimitBEExecuter(request, SearchExecuterUtil.buildSearchConfigWrapper(id));
		BERequest req = createRequest(request, "get search events limit", null);
		Response response = proccessRequest(executer, req);
		return response;
	}
	
	@POST
	@Path("/{id}/update-events-limit")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateEventsLimit(@Context HttpServletRequest request,  @PathParam("type") String type, @PathParam("id") String id, GetDataGenericInput getDataGenericInput) {
		// Same id wrapping as the GET above; the posted GetDataGenericInput is the second input
		// the executer receives.
		SearchUpdateEventsLimitBEExecuter executer = new SearchUpdateEventsLimitBEExecuter(request,SearchExecuterUtil.buildSearchConfigWrapper(id), getDataGenericInput);
		BERequest req = createRequest(request, "update search events limit", null);
		Response response = proccessRequest(executer, req);
		return response;
	}
	
}
