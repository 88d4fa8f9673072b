/*
 * Exposes version 1.0 of the search REST API, where every endpoint turns one HTTP call into a
 * backend executor run through the shared resource base. Each handler builds an executor from the
 * servlet request and parameters derived from the search id, sets the optional values taken from
 * the query string or body, then creates a BERequest with a short action label and an optional
 * permission list. Both go to proccessRequest, which produces the Response. Read endpoints build
 * meta or data params, while chart actions build a search config wrapper, so the executor family
 * decides which builder a new endpoint should use.
 */
package zalmerio.middleware.rest.resources.search;

import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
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

import zalmerio.eye.search.context.DataViewMode;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.search.SearchHandler;
import zalmerio.middleware.bl.search.executers.util.GetDataParamsBuilder;
import zalmerio.middleware.bl.search.executers.util.GetMetaParamsBuilder;
import zalmerio.middleware.bl.search.executers.util.SearchExecuterUtil;
import zalmerio.middleware.bl.search.executers.v1_0.ExportPdfDataBEExecuter;
import zalmerio.middleware.bl.search.executers.v1_0.ProxyBEExecuter;
import zalmerio.middleware.bl.search.executers.v1_0.SearchAnalyticsBEExecuter;
import zalmerio.middleware.bl.search.executers.v1_0.SearchChartBEExecuter;
import zalmerio.middleware.bl.search.executers.v1_0.SearchColumnsBEExecuter;
import zalmerio.middleware.bl.search.executers.v1_0.SearchEventsBEExecuter;
import zalmerio.middleware.bl.search.executers.v1_0.SearchFiltersBEExecuter;
import zalmerio.middleware.bl.search.executers.v1_0.chartActions.SearchChartChangeSelectionOptionBEExecuter;
import zalmerio.middleware.bl.search.executers.v1_0.chartActions.SearchChartChangeViewGroupTypeBEExecuter;
import zalmerio.middleware.bl.search.executers.v1_0.chartActions.SearchChartChangeViewTypeBEExecuter;
import zalmerio.middleware.bl.search.executers.v1_0.chartActions.SearchChartEditSearchBEExecuter;
import zalmerio.middleware.bl.search.executers.v1_0.chartActions.SearchChartZoomInBEExecuter;
import zalmerio.middleware.bl.search.executers.v1_0.chartActions.SearchChartZoomOutBEExecuter;
import zalmerio.middleware.bl.search.pojo.GetDataParams;
import zalmerio.middleware.rest.resources.filters.Secured;
import zalmerio.middleware.rest.resources.pojo.ProxyRequest;

/**
 * Every route sits under the search/v1.0 root and is marked Secured, so the Secured filter is
 * applied to each endpoint in this class.
 */
@Secured
@Path("/search/v1.0/")
@Tag(name = "SEARCH API", description = "this is the root of the search api")
public class SearchResource1_0 extends AbstractSearchResource {
	// --------------------------------------------------------------------------------------------------------
	// top summary
	@Override
	@GET
	@Path("/{type}/{id}/top-summary")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTopSummary(
			@Context HttpServletRequest request, 
			@PathParam("type") String type, 
			@PathParam("id") String id) {
		// Only the id is forwarded to the base implementation; the type path segment is accepted
		// for routing but not passed on, unlike getSources.
		return super.getTopSummary(request, id, "get search top summary");
	}

	@GET
	@Path("/{type}/{searchId}/sources")
	@ApiResponse(content = @Content(schema = @Schema(implementation = String.class)))
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSources(
			@Context HttpServletRequest request,
			@PathParam("type") String type, 
			@PathParam("searchId") String searchId) {
		// Unlike the top summary, this forwards the type segment as well as the search id to the
		// shared base logic.
		return super.getSources(request, type, searchId, "get search sources");
	}
	
	@GET
	@Path("/{type}/{searchId}/columns")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getColumns(
			@Context HttpServletRequest request,
			@PathParam("type") String type, 
			@PathParam("searchId") String searchId, 
			@QueryParam("loadMore") Boolean loadMore) {
		// Columns, analytics and filters follow one pattern: meta params are built from the search
		// id alone, and the only per-call option is loadMore.
		SearchColumnsBEExecuter executor = new SearchColumnsBEExecuter(request,
				GetMetaParamsBuilder.buildGetMetaParams(searchId));
		// The boxed Boolean stays null when the query parameter is absent, so the setter is called
		// only when the client sends it and the executor's own default holds otherwise.
		if (loadMore != null) {
			executor.setLoadMore(loadMore);
		}
		
		// A null permission list is passed here, whereas the PDF export passes a list naming its
		// permission.
		BERequest req = createRequest(request, "get search columns", null);
		return proccessRequest(executor, req);
	}
	
	@GET
	@Path("/{type}/{searchId}/analytics")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAnalytics(
			@Context HttpServletRequest request,
			@PathParam("type") String type, 
			@PathParam("searchId") String searchId, 
			@QueryParam("loadMore") Boolean loadMore) {
		// Same flow as columns with the analytics executor; the loadMore guard below has the same
		// purpose.
		SearchAnalyticsBEExecuter executor = new SearchAnalyticsBEExecuter(request,
				GetMetaParamsBuilder.buildGetMetaParams(searchId));
		if (loadMore != null) {
			executor.setLoadMore(loadMore);
		}
		
		BERequest req = createRequest(request, "get search analytics", null);
		return proccessRequest(executor, req);
	}
	
	@GET
	@Path("/{type}/{searchId}/filters")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getFilters(
			@Context HttpServletRequest request,
			@PathParam("type") String type, 
			@PathParam("searchId") String searchId, 
			@QueryParam("loadMore") Boolean loadMore) {
		// Same flow as columns with the filters executor; loadMore is again applied only when
		// present.
		SearchFiltersBEExecuter executor = new SearchFiltersBEExecuter(request,
				GetMetaParamsBuilder.buildGetMetaParams(searchId));
		if (loadMore != null) {
			executor.setLoadMore(loadMore);
		}
		
		BERequest req = createRequest(request, "get search filters", null);
		return proccessRequest(executor, req);
	}
	
	@POST
	@Path("/{type}/{searchId}/events")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getEvents(
			@Context HttpServletRequest request,
			@PathParam("type") String type, 
			@PathParam("searchId") String searchId, 
			@QueryParam("viewMode") String viewMode, 
			@QueryParam("pageNumber") Integer pageNumber, 
			GetDataParams dataParams) {
		// The request body is optional: when a body is posted it is completed with the search id,
		// and when there is none a fresh set of data params is built from the search id alone.
		GetDataParams dataParamsCompleted = (dataParams != null)
				? GetDataParamsBuilder.completeGetDataParams(searchId, dataParams)
				: GetDataParamsBuilder.buildGetDataParams(searchId);
		SearchEventsBEExecuter executor = new SearchEventsBEExecuter(request, dataParamsCompleted);
		// The executor is given the fixed state key search-events.
		executor.setStateKey("search-events");
		// pageNumber is passed through unchecked, so a call without the query parameter hands null
		// to the executor.
		executor.setPageNumber(pageNumber);
		// The table layout depends on the body: if the completed params carry transaction event
		// params the transaction simple table config is used, otherwise the search events table
		// config; for example a body with no transaction part gets the search events layout.
		executor.setTableConfigPath((dataParamsCompleted.getTransactionEventsParams() != null)
				? SearchHandler.TRANSACTION_SIMPLE_TABLE_CONFIG_PATH
				: SearchHandler.SEARCH_EVENTS_TABLE_CONFIG_PATH);
		// With no viewMode in the query, the name of the default DataViewMode constant is used, so
		// the executor always receives a non-null mode string.
		if (viewMode == null) {
			viewMode = DataViewMode.getDefault().name();
		}
		executor.setViewMode(viewMode);
		
		BERequest req = createRequest(request, "get search events", null);
		return proccessRequest(executor, req);
	}
	

	@POST
	@Path("/{type}/{searchId}/pdf-data")
	@Produces(MediaType.APPLICATION_JSON)
	public Response exportForPdfData(
			@Context HttpServletRequest request,
			@PathParam("type") String type, 
			@PathParam("searchId") String searchId, 
			ProxyRequest proxyRequest) {
		
		// The search config wrapper is added to the posted proxy request before the executor is
		// built, so the executor receives the request with that wrapper already in place.
		SearchExecuterUtil.addSearchConfigWrapper(proxyRequest, searchId);
		ExportPdfDataBEExecuter executer = new ExportPdfDataBEExecuter(request, searchId, proxyRequest);
		// This endpoint is the only one here that passes a permission list, naming exportLog, to
		// createRequest.
		List<String> permissions = new ArrayList<>();
		permissions.add("exportLog");
		BERequest req = createRequest(request, "export pdf", permissions);
		return proccessRequest(executer, req);
	}
	
	@POST
	@Path("/search/{id}/proxy/")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getProxy(
			@Context HttpServletRequest request,
			@PathParam("id") String id,
			ProxyRequest proxyRequest) {
		// As with the PDF export, the search config wrapper is attached to the proxy request
		// before it is handed to the executor, here using the id segment.
		SearchExecuterUtil.addSearchConfigWrapper(proxyRequest, id);
		ProxyBEExecuter executer = new ProxyBEExecuter(request, proxyRequest);
		// No permission list is given, so this call is built like the plain read endpoints.
		BERequest req = createRequest(request, "execute proxy request", null);
		return proccessRequest(executer, req);

	}
	
	@GET
	@Path("/{type}/{searchId}/chart")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getChart(
			@Context HttpServletRequest request,
			@PathParam("type") String type, 
			@PathParam("searchId") String searchId) {
		// Uses the same meta params as the columns endpoint, but builds a chart executor.
		SearchChartBEExecuter executor = new SearchChartBEExecuter(request,
				GetMetaParamsBuilder.buildGetMetaParams(searchId));
		// Force reload is set on every chart read, since this endpoint takes no query parameter to
		// turn it off.
		executor.setForceReloadOption(true);
		BERequest req = createRequest(request, "get search chart", null);
		return proccessRequest(executor, req);
	}
	
	@POST
	@Path("/{type}/{searchId}/chart-view-type")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateChartViewType(
			@Context HttpServletRequest request,
			@PathParam("type") String type, 
			@PathParam("searchId") String searchId, 
			@QueryParam("viewType") String viewType) {
		// Chart actions build a search config wrapper from the search id instead of meta params,
		// and carry the requested change as an executor property.
		SearchChartChangeViewTypeBEExecuter executor = new SearchChartChangeViewTypeBEExecuter(request,
				GetMetaParamsBuilder.buildSearchConfigWrapper(searchId));
		// viewType comes straight from the query string and may be null; no value check is done
		// here.
		executor.setChartViewType(viewType);
		BERequest req = createRequest(request, "update chart view type", null);
		return proccessRequest(executor, req);
	}
	
	@POST
	@Path("/{type}/{searchId}/chart-view-group-type")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateChartViewGroupType(
			@Context HttpServletRequest request,
			@PathParam("type") String type, 
			@PathParam("searchId") String searchId, 
			@QueryParam("viewGroupType") String viewGroupType) {
		SearchChartChangeViewGroupTypeBEExecuter executor = new SearchChartChangeViewGroupTypeBEExecuter(request,
				GetMetaParamsBuilder.buildSearchConfigWrapper(searchId));
		// viewGroupType is passed as received, with null allowed when the query parameter is
		// absent.
		executor.setViewGroupType(viewGroupType);
		BERequest req = createRequest(request, "update chart view group type", null);
		return proccessRequest(executor, req);
	}
	
	@POST
	@Path("/{type}/{searchId}/chart-zoom-in")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateChartZoomOut(
			@Context HttpServletRequest request,
			@PathParam("type") String type, 
			@PathParam("searchId") String searchId,
			@QueryParam("startTimestamp") String startTimestamp,
			@QueryParam("endTimestamp") String endTimestamp,
			@QueryParam("isParent") Boolean isParent) {
		// The zoom range is sent as two timestamp strings; their parsing and range checks are left
		// to the executor.
		SearchChartZoomInBEExecuter executor = new SearchChartZoomInBEExecuter(request,
				GetMetaParamsBuilder.buildSearchConfigWrapper(searchId));
		executor.setStartTimestamp(startTimestamp);
		executor.setEndTimestamp(endTimestamp);
		// isParent is a boxed Boolean, so a missing query parameter reaches the setter as null.
		executor.setParent(isParent);
		BERequest req = createRequest(request, "update chart zoom in", null);
		return proccessRequest(executor, req);
	}
	
	@POST
	@Path("/{type}/{searchId}/chart-zoom-out")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateChartZoomOut(
			@Context HttpServletRequest request,
			@PathParam("type") String type, 
			@PathParam("searchId") String searchId) {
		// Zooming out needs no extra input; the executor works from the search config wrapper
		// alone.
		SearchChartZoomOutBEExecuter executor = new SearchChartZoomOutBEExecuter(request,
				GetMetaParamsBuilder.buildSearchConfigWrapper(searchId));
		BERequest req = createRequest(request, "update chart zoom out", null);
		return proccessRequest(executor, req);
	}
	
	@POST
	@Path("/{type}/{searchId}/chart-option-select")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateChartSelectionOption(
			@Context HttpServletRequest request,
			@PathParam("type") String type, 
			@PathParam("searchId") String searchId,
			@QueryParam("optionKey") String optionKey,
			@QueryParam("isSelected") Boolean isSelected) {
		// Selects or deselects one chart option by key; both values may be null when the query
		// omits them.
		SearchChartChangeSelectionOptionBEExecuter executor = new SearchChartChangeSelectionOptionBEExecuter(request,
				GetMetaParamsBuilder.buildSearchConfigWrapper(searchId));
		executor.setOptionKey(optionKey);
		executor.setSelected(isSelected);
		BERequest req = createRequest(request, "update chart view type", null);
		return proccessRequest(executor, req);
	}
	
	@POST
	@Path("/{type}/{searchId}/chart-edit-search")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateChartEditSearch(
			@Context HttpServletRequest request,
			@PathParam("type") String pathType, 
			@PathParam("searchId") String searchId,
			@QueryParam("actionType") String actionType,
			@QueryParam("queryType") Integer queryType,
			@QueryParam("sourceKey") String sourceKey,
			@QueryParam("sourceKeyType") String sourceKeyType,
			@QueryParam("sourceName") String sourceName,
			@QueryParam("sourceSource") String sourceSource,
			@QueryParam("type") String type) {
		// The path type segment is bound to pathType and is not used, while the type query
		// parameter is what the executor receives as its type.
		SearchChartEditSearchBEExecuter executor = new SearchChartEditSearchBEExecuter(request,
				GetMetaParamsBuilder.buildSearchConfigWrapper(searchId));
		// All seven query values are copied onto the executor as received, nulls included, before
		// the request is processed.
		executor.setActionType(actionType);
		executor.setQueryType(queryType);
		executor.setSourceKey(sourceKey);
		executor.setType(type);
		executor.setSourceName(sourceName);
		executor.setSourceKeyType(sourceKeyType);
		executor.setSourceSource(sourceSource);
		BERequest req = createRequest(request, "chart edit search", null);
		return proccessRequest(executor, req);
	}
}
