/*
 * Exposes the search REST API under /search, behind the @Secured filter. Each endpoint turns its
 * HTTP input into a search executer and a labelled BERequest, then returns whatever the inherited
 * proccessRequest produces for that pair. Most endpoints pass a null permission list; the three
 * form-save endpoints pass a one-entry list instead. Some endpoints first build a SearchHandler
 * from the request and a config carrying the search id, and attach it to the executer. The
 * model-update and events-data endpoints also pass their response through
 * WebUtil.addHeaderToResponse with SearchHandler.SEARCH_ID_HEADER.
 */
package zalmerio.middleware.rest.resources.search;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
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
import zalmerio.middleware.bl.search.executers.SearchGetAnalyticBEExecuter;
import zalmerio.middleware.bl.search.executers.SearchGetEventsDataBEExecuter;
import zalmerio.middleware.bl.search.executers.SearchGetFormBEExecuter;
import zalmerio.middleware.bl.search.executers.SearchGetQueryInfoBEExecuter;
import zalmerio.middleware.bl.search.executers.SearchGetUpdatedDataBEExecuter;
import zalmerio.middleware.bl.search.executers.SearchHistoryBEExecuter;
import zalmerio.middleware.bl.search.executers.SearchInfoBEExecuter;
import zalmerio.middleware.bl.search.executers.SearchSaveFormBEExecuter;
import zalmerio.middleware.bl.search.executers.ShareSearchBEExecuter;
import zalmerio.middleware.bl.search.executers.ShareSearchFormBEExecuter;
import zalmerio.middleware.bl.search.executers.ShareSearchUrlBEExecuter;
import zalmerio.middleware.bl.search.executers.TimeMenuBEExecuter;
import zalmerio.middleware.bl.search.executers.pojo.UpdateEventsLimitBEExecutor;
import zalmerio.middleware.bl.search.executers.util.SearchExecuterUtil;
import zalmerio.middleware.bl.search.executers.v1_0.SearchGetEventsLimitBEExecuter;
import zalmerio.middleware.bl.search.executers.v1_0.SearchUpdateEventsLimitBEExecuter;
import zalmerio.middleware.bl.search.pojo.DirectSearchAPIRequest;
import zalmerio.middleware.bl.search.pojo.GetDataParams;
import zalmerio.middleware.bl.search.pojo.LoadMoreItem;
import zalmerio.middleware.bl.search.pojo.LoadSearchParams;
import zalmerio.middleware.bl.search.pojo.SearchItem;
import zalmerio.middleware.bl.search.pojo.SearchParams;
import zalmerio.middleware.bl.search.pojo.UISearchModel;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;
import zalmerio.middleware.bl.search.pojo.enums.LoadMoreType;
import zalmerio.middleware.bl.search.pojo.forms.Gadget;
import zalmerio.middleware.bl.search.pojo.searchpanels.UpdateViewParams;
import zalmerio.middleware.rest.resources.filters.Secured;

@Path("/search")
@Secured
@Tag(name = "SEARCH API", description = "this is the root of the search api")
public class SearchResource extends AbstractSearchResource {

	@SuppressWarnings("null")
	@POST
	@Path("/update-search-model")
	@Produces(MediaType.APPLICATION_JSON)
	@Operation(summary = "this is important end point that update the search model")
	@ApiResponse(content = @Content(schema = @Schema(implementation = UISearchModel.class)))
	public Response getUpdatedSearchModel(@Context HttpServletRequest request, SearchParams params) {
		// Delegates to the shared updateSearchModel so that this endpoint and /update-sources
		// differ only in their request label.
		return updateSearchModel(request, params, "get updated search model");
	}
	/**
	 * Builds the executer straight from the posted SearchParams. After processing, it hands the
	 * Response to WebUtil.addHeaderToResponse with the search-id header name and returns the
	 * object that call gives back, not the original.
	 */
	private Response updateSearchModel(HttpServletRequest request, SearchParams params,String restName) {
		SearchGetUpdatedDataBEExecuter executer = new SearchGetUpdatedDataBEExecuter(request, params);
		BERequest req = createRequest(request, restName, null);
		Response response = proccessRequest(executer, req);
		response=WebUtil.addHeaderToResponse(request, response, SearchHandler.SEARCH_ID_HEADER);
		return response;
		
	}
	@POST
	@Path("/update-sources")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateSources(@Context HttpServletRequest request, SearchParams params) {
		// Runs the same model update as /update-search-model, so both endpoints get the search-id
		// header step; only the label "update sources" differs.
		return updateSearchModel(request, params, "update sources");
		
	}
	@SuppressWarnings("null")
	@GET
	@Path("/{id}/top-summary")
	@Produces(MediaType.APPLICATION_JSON)
	@Operation(summary = "test")
	@ApiResponse(content = @Content(schema = @Schema(implementation = UISearchModel.class)))
	public Response getTopSummary(@Context HttpServletRequest request, @PathParam("id") String id) {
		// The explicit super call reaches the inherited three-argument helper, which sets the
		// executer's state key and request label both to "get search top summary".
		return super.getTopSummary(request, id, "get search top summary");
	}
	@POST
	@Path("/get-events-data")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getEventsData(@Context HttpServletRequest request, GetDataParams getDataParams) {
		SearchGetEventsDataBEExecuter executer = new SearchGetEventsDataBEExecuter(request, getDataParams);
		BERequest req = createRequest(request, "get events data", null);
		Response response = proccessRequest(executer, req);
		// Same header step as updateSearchModel, applied after the events-data executer has run.
		response= WebUtil.addHeaderToResponse(request, response, SearchHandler.SEARCH_ID_HEADER);
		return response;
		
	}
	@POST
	@Path("/get-analytic-table")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAnalytic(@Context HttpServletRequest request, SearchItem item) {
		SearchGetAnalyticBEExecuter executer = new SearchGetAnalyticBEExecuter(request, item);
		// The label embeds the item's id. If the request has no body, item is null and this line
		// throws before the executer is run.
		BERequest req = createRequest(request, "get analytic table for " + item.getId(), null);
		return proccessRequest(executer, req);
	}
	
	@GET
	@Path("/history")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSearchHistory(@Context HttpServletRequest request, @QueryParam("searchId") String searchId) {
		SearchHistoryBEExecuter executer = new SearchHistoryBEExecuter(request);
		// Builds a handler whose config carries only the query's searchId; setModel is called only
		// after the request and config are both set.
		SearchHandler handler=new SearchHandler();
		handler.setRequest(request);
		SearchConfigWrapper config = new SearchConfigWrapper();
		config.setSearchId(searchId);
		handler.setConfig(config);
		handler.setModel();
		executer.setHandler(handler);
		BERequest req = createRequest(request, "get search history", null);
		return proccessRequest(executer, req);
		
	}
	@GET
	@Path("time-menu")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTimeMenu(@Context HttpServletRequest request) {
		TimeMenuBEExecuter executer = new TimeMenuBEExecuter();
		BERequest req = createRequest(request, "get time menu", null);
		return proccessRequest(executer, req);
	}
	@POST
	@Path("/loadMore")
	@Produces(MediaType.APPLICATION_JSON)
	public Response loadMore(@Context HttpServletRequest request, LoadMoreItem item) {
		// The handler is prepared in a fixed order: config from the item, then request, then
		// setModel, and only then the load-more item is applied to the model.
		SearchHandler handler=new SearchHandler();
		handler.setConfig(item.getConfig());
		handler.setRequest(request);
		handler.setModel();
		handler.updateModelWithLoadMoreItem(item);
		BEExecuter executer;
		String restName = "";
		// The constant is on the left of equals, so a null item type skips this branch without
		// throwing. POPULAR_HISTORY and RECENT_HISTORY both go to the history executer; every
		// other type goes to LoadMoreBEExecuter.
		if (LoadMoreType.POPULAR_HISTORY.equals(item.getItem())||LoadMoreType.RECENT_HISTORY.equals(item.getItem())) {
			SearchHistoryBEExecuter searchHistoryBEExecuter = new SearchHistoryBEExecuter(request);
			searchHistoryBEExecuter.setHandler(handler);
			executer = searchHistoryBEExecuter;
			restName = "load more search or recent history";
		} else {
			LoadMoreBEExecuter loadMoreBEExecuter = new LoadMoreBEExecuter(request, item);
			loadMoreBEExecuter.setHandler(handler);
			executer = loadMoreBEExecuter;
			// The label is built from the item's type, for example "load more " + getType() + "
			// items". A null item type reaches this line and throws here.
			restName = "load more " + item.getItem().getType() + " items";
		}
		BERequest req = createRequest(request, restName, null);
		return proccessRequest(executer, req);
		
		
	}
	
	
	@GET
	@Path("/forms")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getForm(@Context HttpServletRequest request, @QueryParam("type") String type) {
		SearchGetFormBEExecuter executer = new SearchGetFormBEExecuter(type);
		// The label embeds the raw type query value; when the parameter is missing, it reads "get
		// save null form".
		BERequest req = createRequest(request, "get save " + type + " form", null);
		return proccessRequest(executer, req);
	}

	/**
	 * Three saveForm overloads share one executer class. JAX-RS picks one by its path, not by the
	 * Java body type. Each overload sets a type string matching its path and passes one required
	 * permission to createRequest: SaveSearches here, editDashboard for gadgets and addVerify for
	 * monitors.
	 */
	@POST
	@Path("/forms/savesearch")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response saveForm(@Context HttpServletRequest request, SavedSearch saveSearch) {
		SearchSaveFormBEExecuter executer = new SearchSaveFormBEExecuter(saveSearch, request);
		executer.setType("savesearch");
		List<String> permissions = new ArrayList<>();
		permissions.add("SaveSearches");
		BERequest req = createRequest(request, "save savesearch form", permissions);
		return proccessRequest(executer, req);
	}

	@POST
	@Path("/forms/gadget")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response saveForm(@Context HttpServletRequest request, Gadget gadget) {
		SearchSaveFormBEExecuter executer = new SearchSaveFormBEExecuter(gadget, request);
		executer.setType("gadget");
		List<String> permissions = new ArrayList<>();
		permissions.add("editDashboard");
		BERequest req = createRequest(request, "save gadget form", permissions);
		return proccessRequest(executer, req);
	}

	@POST
	@Path("/forms/monitor")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response saveForm(@Context HttpServletRequest request, SaveSearchMonitorDetailed monitor) {
		SearchSaveFormBEExecuter executer = new SearchSaveFormBEExecuter(monitor, request);
		executer.setType("monitor");
		List<String> permissions = new ArrayList<>();
		permissions.add("addVerify");
		BERequest req = createRequest(request, "save monitor form", permissions);
		return proccessRequest(executer, req);
	}

	@GET
	@Path("/is-first")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getIsFirst(@Context HttpServletRequest request, @QueryParam("searchId") String searchId) {
		GetIsFirstSearchBEExecuter executer = new GetIsFirstSearchBEExecuter(request);
		// Same handler setup as /history, except setModel is not called before the handler is
		// attached.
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
	public Response loadSearchModel(@Context HttpServletRequest request,
			@QueryParam("savedSearchId") String savedSearchId, @QueryParam("searchId") String searchModelId) {

		// Either query parameter may be absent, in which case the executer receives null for it.
		// The POST variant below shares this path and is told apart by HTTP method.
		LoadSearchBEExecuter executer = new LoadSearchBEExecuter(request, savedSearchId, searchModelId);
		BERequest req = createRequest(request, "load search using searchId", null);
		return proccessRequest(executer, req);
	}

	@POST
	@Path("/load-search")
	@Produces(MediaType.APPLICATION_JSON)
	public Response loadSearchModel(@Context HttpServletRequest request, LoadSearchParams params) {
		// Loads a search from a posted LoadSearchParams body instead of query parameters.
		LoadSearchBEExecuter executer = new LoadSearchBEExecuter(request, params);
		BERequest req = createRequest(request, "load search using LoadSearchParams", null);
		return proccessRequest(executer, req);
	}
	@GET
	@Path("url")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSearchUrl(@Context HttpServletRequest request, @QueryParam("searchId") String searchId) {
		// Like /share-search, this passes the searchId query value to the executer through a
		// setter rather than the constructor.
		ShareSearchUrlBEExecuter shareSearchUrlBEExecuter = new ShareSearchUrlBEExecuter(request);
		shareSearchUrlBEExecuter.setSearchId(searchId);
		BERequest req = createRequest(request, "Get current search url", null);
		return proccessRequest(shareSearchUrlBEExecuter, req);

	}

	@GET
	@Path("share-search-form")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getShareSearchForm(@Context HttpServletRequest request, @QueryParam("type") String type) {
		// The type query value reaches the executer through setType; a missing parameter arrives
		// as null.
		ShareSearchFormBEExecuter shareSearchFormBEExecuter = new ShareSearchFormBEExecuter();
		shareSearchFormBEExecuter.setType(type);
		BERequest req = createRequest(request, "Get Share Search Form", null);
		return proccessRequest(shareSearchFormBEExecuter, req);

	}
	@GET
	@Path("/configs")
	@Produces({MediaType.APPLICATION_JSON})
	public Response getSearchConfigs(@Context HttpServletRequest request) {
		// Takes no input beyond the servlet request, which is used only for building the
		// BERequest.
		SearchConfigsBEExecuter executer=new SearchConfigsBEExecuter();
		BERequest req = createRequest(request, "get search configs", null);
		return proccessRequest(executer, req);
		
	}
	@POST
	@Path("execute")
	@Produces(MediaType.APPLICATION_JSON)
	public Response runDirectSearchAPI(@Context HttpServletRequest request, DirectSearchAPIRequest searchRequest) {
		// Passes the posted DirectSearchAPIRequest body straight to the executer together with the
		// servlet request.
		DirectSearchAPIBEExecuter executor = new DirectSearchAPIBEExecuter(request, searchRequest);
		BERequest req = createRequest(request, "execute direct search api", null);
		return proccessRequest(executor, req);
	}
	@POST
	@Path("/change-data-view-mode")
	@Produces({MediaType.APPLICATION_JSON})
	public Response changeDataViewMode(@Context HttpServletRequest request,UpdateViewParams updateViewParams) {
		// Hands the posted view parameters and the servlet request directly to the executer.
		ChangeDataViewModeBEExecutor executor=new ChangeDataViewModeBEExecutor(request, updateViewParams);
		BERequest req = createRequest(request, "set search data view mode", null);
		return proccessRequest(executor, req);
	}
	@POST
	@Path("/{type}/{id}/update-selected-events-limit")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateTrixSelectedDuration(@Context HttpServletRequest request,@PathParam("id") String id,GetDataGenericInput getDataGenericInput) {
		// Only the id path segment is bound to a parameter. It is turned into a config wrapper by
		// SearchExecuterUtil, the same way as on the two events-limit endpoints below, and this
		// endpoint uses UpdateEventsLimitBEExecutor with the posted input.
		UpdateEventsLimitBEExecutor executer=new UpdateEventsLimitBEExecutor(request, SearchExecuterUtil.buildSearchConfigWrapper(id), getDataGenericInput);
		
		BERequest req = createRequest(request, "update events limit",null);
	    return proccessRequest(executer, req);
		
	}
	@POST
	@Path("/get-event-raw-data")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getRawData(@Context HttpServletRequest request,@QueryParam("logId") String logId,@QueryParam("dataReference") String dataReference) {
		// This POST reads both values from query parameters and reads no request body.
		GetEventRawDataBEExecutor executor=new GetEventRawDataBEExecutor(logId, dataReference);
		BERequest req = createRequest(request, "get event raw data", null);
		return proccessRequest(executor, req);
	}
	@GET
	@Path("/info")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSearchInfo(@Context HttpServletRequest request) {
		// Takes no input beyond the servlet request, which is used only for building the
		// BERequest.
		SearchInfoBEExecuter executer=new SearchInfoBEExecuter();
		BERequest req = createRequest(request, "get search info", null);
		return proccessRequest(executer, req);
	}
	@GET
	@Path("/{id}/events-limit")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getEventsLimit(@Context HttpServletRequest request, @PathParam("id") String id) {
		// Reads the limit for the search identified by the path id; the POST on
		// /{id}/update-events-limit changes it.
		SearchGetEventsLimitBEExecuter executer=new SearchGetEventsLimitBEExecuter(request, SearchExecuterUtil.buildSearchConfigWrapper(id));
		BERequest req = createRequest(request, "get search events limit", null);
		return proccessRequest(executer, req);
		
	}
	@POST
	@Path("/{id}/update-events-limit")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateEventsLimit(@Context HttpServletRequest request, @PathParam("id") String id,GetDataGenericInput getDataGenericInput) {
		// Unlike /{type}/{id}/update-selected-events-limit, this endpoint uses the v1_0
		// SearchUpdateEventsLimitBEExecuter.
		SearchUpdateEventsLimitBEExecuter executer=new SearchUpdateEventsLimitBEExecuter(request, SearchExecuterUtil.buildSearchConfigWrapper(id), getDataGenericInput);
		BERequest req = createRequest(request, "update search events limit", null);
		return proccessRequest(executer, req);
	}
	@GET
	@Path("/get-query-info")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getQueryInfo(@Context HttpServletRequest request, @QueryParam("query") String  query) {
		// The raw query string goes to the executer unchanged and is also absent from the request
		// label.
		SearchGetQueryInfoBEExecuter executer = new SearchGetQueryInfoBEExecuter(query);
		BERequest req = createRequest(request, "get query info", null);
		return proccessRequest(executer, req);
	}
}
