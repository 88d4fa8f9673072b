/*
 * Serves the REST endpoints of the trix search view under the /trix/v1.0/ prefix, and each one
 * turns an HTTP call into a backend job. Most endpoints build a parameter object from the search
 * id in the path, wrap it in a specific BE executer, build a BERequest with a description label
 * through the inherited createRequest, and pass both to the inherited proccessRequest, whose
 * Response is returned as is. The read endpoints take meta params built from the id alone. The
 * update endpoints take a search config wrapper and a client-sent input, and each is tied to its
 * own filter context key. The events and PDF endpoints first complete the client body before the
 * executer sees it.
 */
package zalmerio.middleware.rest.resources.search.trix;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.SearchConstants;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.search.SearchHandler;
import zalmerio.middleware.bl.search.executers.trix.SearchGetTrixAvgDurationBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.SearchGetTrixEventsCountBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.SearchGetTrixMaxDurationBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.SearchGetTrixMinDurationBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.SearchGetTrixSelectedDurationBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.SearchGetTrixSelectedGroupsInputsBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.SearchGetTrixSelectedNumberOfEventsBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.SearchGetTrixSelectedTypesInputsBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.SearchTrixChartModelBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.SearchTrixEventsBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.SearchUpdateSelectedListInputBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.SearchUpdateSelectedRangeInputBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.TrixExportPdfDataBEExecuter;
import zalmerio.middleware.bl.search.executers.util.GetDataParamsBuilder;
import zalmerio.middleware.bl.search.executers.util.GetMetaParamsBuilder;
import zalmerio.middleware.bl.search.executers.util.SearchExecuterUtil;
import zalmerio.middleware.bl.search.executers.v1_0.ProxyBEExecuter;
import zalmerio.middleware.bl.search.executers.v1_0.SearchEventsBEExecuter;
import zalmerio.middleware.bl.search.executers.v1_0.TimeBEExecuter;
import zalmerio.middleware.bl.search.pojo.GetDataParams;
import zalmerio.middleware.bl.search.pojo.GetTransactionEventsParams;
import zalmerio.middleware.rest.resources.filters.Secured;
import zalmerio.middleware.rest.resources.pojo.ProxyRequest;
import zalmerio.middleware.rest.resources.search.AbstractSearchResource;

/**
 * The Secured annotation and the path prefix sit on the class, so each endpoint method below
 * inherits the /trix/v1.0/ base path and carries no security annotation of its own.
 */
@Secured 
@Path("/trix/v1.0/")
 public class TrixResource extends AbstractSearchResource{
	
	@POST
	@Path("/{type}/{id}/sources")
	@Produces("application/json")
	public Response getTrixSources(@Context HttpServletRequest request,@PathParam("type") String type,@PathParam("id") String id) {
		// Has no executer of its own: the whole call, including the path values and the
		// description label, goes to the base class getSources.
		return super.getSources(request, type, id, "get search trix sources");
	}
	
	@POST
	@Path("/{type}/{id}/events")
	@Produces("application/json")
	@Consumes("application/json")
	public Response getTrixEvents(@Context HttpServletRequest request,@PathParam("type") String type,@PathParam("id") String id,@QueryParam("pageNumber")Integer pageNumber,@QueryParam("sourceIndex") Integer sourceIndex,@QueryParam("viewType") String viewType,GetDataParams dataParams){
		
		// Replaces the body reference: with no body, default params are built from the id alone;
		// with a body, the client values are completed with the id. Every later step works on the
		// built object rather than on the raw input.
		dataParams = dataParams != null ? GetDataParamsBuilder.completeGetDataParams(id,dataParams) : GetDataParamsBuilder.buildGetDataParams(id);
		//execute default run if no applied 
		if(!dataParams.getFirst() && dataParams.getResponseId() == -1)
			dataParams.setFirst(true);	
		
		SearchTrixEventsBEExecuter executor = new SearchTrixEventsBEExecuter(request,dataParams);
		// With no viewType query parameter, the CEPDetails view name is used, so the executer
		// never gets a null view type from this method.
		if(viewType == null)
			viewType = ViewType.CEPDetails.name();
		executor.setViewType(viewType);
		// The same page number goes to both the executer and the params. It is null when the query
		// parameter is absent, because an unset Integer query parameter binds to null.
		executor.setPageNumber(pageNumber);
		dataParams.setPageNumber(pageNumber);
		executor.setSourceIndex(sourceIndex);
		
		
		// No permission list is passed here, unlike the PDF export below.
		BERequest req = createRequest(request, "get search trix events",null);
		
		return proccessRequest(executor,req);
	}
	
	@POST
	@Path("/{type}/{id}/simple-events")
	@Produces("application/json")
	public Response getTrixSimpleEvents(@Context HttpServletRequest request,@PathParam("type") String type,@PathParam("id") String id,GetTransactionEventsParams transactionEventsParams){
		// Uses the generic events executer instead of the trix one. The transaction params are
		// merged with the id by the builder, and the trix-specific state key and table config are
		// set before processing starts.
		SearchEventsBEExecuter executor = new SearchEventsBEExecuter(request,GetDataParamsBuilder.buildGetDataParams(id,transactionEventsParams));
		
		executor.setStateKey("trix-simple-events");
		executor.setTableConfigPath(SearchHandler.TRIX_SIMPLE_TABLE_CONFIG_PATH);
		
		BERequest req = createRequest(request, "get search trix simple events",null);
		
		return proccessRequest(executor,req);
	}
	
	@POST
	@Path("/{type}/{searchId}/pdf-data")
	@Produces("application/json")
	public Response exportForPdfData(@Context HttpServletRequest request,@PathParam("type") String type,@PathParam("searchId") String searchId,ProxyRequest proxyRequest ){
		// The search config for searchId is attached to the proxy request before the executer is
		// built, so the executer receives the request already filled in.
		SearchExecuterUtil.addSearchConfigWrapper(proxyRequest, searchId);
		TrixExportPdfDataBEExecuter executer = new TrixExportPdfDataBEExecuter(request, searchId,proxyRequest);
		
		// Builds the only permission list in this class: exportLog is required for this request,
		// while every other endpoint here passes null.
		List<String> permissions = new ArrayList<>();
    	permissions.add("exportLog");
		BERequest req = createRequest(request, "export pdf", permissions);
		return proccessRequest(executer,req);
	
	}
	
	@GET
	@Path("/{type}/{id}/events-count")
	@Produces("application/json")
	public Response getTrixEventsCount(@Context HttpServletRequest request,@PathParam("type") String type,@PathParam("id") String id){
		// Starts a group of read endpoints (count, average, max, min and selected duration,
		// selected groups, types and events, and the chart). Each builds meta params from the id
		// alone and differs only in executer class and label.
		SearchGetTrixEventsCountBEExecuter executer = new SearchGetTrixEventsCountBEExecuter(request, GetMetaParamsBuilder.buildGetMetaParams(id));
		BERequest req = createRequest(request, "get search trix events count",null);
		return proccessRequest(executer,req);
	}
	
	@GET
	@Path("/{type}/{id}/avg-duration")
	@Produces("application/json")
	public Response getTrixAvgDuration(@Context HttpServletRequest request,@PathParam("type") String type,@PathParam("id") String id){
		// Uses the same meta-param pattern as the events count, with the average-duration
		// executer.
		SearchGetTrixAvgDurationBEExecuter executer = new SearchGetTrixAvgDurationBEExecuter(request, GetMetaParamsBuilder.buildGetMetaParams(id));
		BERequest req = createRequest(request, "get search trix avg duration",null);
		return proccessRequest(executer,req);
	}
	
	@GET
	@Path("/{type}/{id}/max-duration")
	@Produces("application/json")
	public Response getTrixMaxDuration(@Context HttpServletRequest request,@PathParam("type") String type,@PathParam("id") String id){
		// Uses the same pattern, with the max-duration executer.
		SearchGetTrixMaxDurationBEExecuter executer = new SearchGetTrixMaxDurationBEExecuter(request, GetMetaParamsBuilder.buildGetMetaParams(id));
		BERequest req = createRequest(request, "get search trix max duration",null);
		return proccessRequest(executer,req);
	}
	
	@GET
	@Path("/{type}/{id}/min-duration")
	@Produces("application/json")
	public Response getTrixMinDuration(@Context HttpServletRequest request,@PathParam("type") String type,@PathParam("id") String id){
		// Uses the same pattern, with the min-duration executer.
		SearchGetTrixMinDurationBEExecuter executer = new SearchGetTrixMinDurationBEExecuter(request, GetMetaParamsBuilder.buildGetMetaParams(id));
		BERequest req = createRequest(request, "get search trix min duration",null);
		return proccessRequest(executer,req);
	}
	
	@GET
	@Path("/{type}/{id}/selected-duration")
	@Produces("application/json")
	public Response getTrixSelectedDuration(@Context HttpServletRequest request,@PathParam("type") String type,@PathParam("id") String id){
		// Reads the currently selected duration. Its counterpart that writes it is
		// updateTrixSelectedDuration.
		SearchGetTrixSelectedDurationBEExecuter executer = new SearchGetTrixSelectedDurationBEExecuter(request, GetMetaParamsBuilder.buildGetMetaParams(id));
		BERequest req = createRequest(request, "get search trix selected duration",null);
		return proccessRequest(executer,req);
	}
	
	@GET
	@Path("/{type}/{id}/selected-groups")
	@Produces("application/json")
	public Response getTrixSelectedGroups(@Context HttpServletRequest request,@PathParam("type") String type,@PathParam("id") String id){
		// Reads the selected groups filter. The matching update endpoint writes under the
		// cep-selected-groups context key.
		SearchGetTrixSelectedGroupsInputsBEExecuter executer = new SearchGetTrixSelectedGroupsInputsBEExecuter(request, GetMetaParamsBuilder.buildGetMetaParams(id));
		BERequest req = createRequest(request, "get search trix selected groups input filter",null);
		return proccessRequest(executer,req);
	}
	
	@GET
	@Path("/{type}/{id}/selected-types")
	@Produces("application/json")
	public Response getTrixSelectedTypes(@Context HttpServletRequest request,@PathParam("type") String type,@PathParam("id") String id){
		// Reads the selected types filter. The matching update endpoint writes under the
		// cep-selected-types context key.
		SearchGetTrixSelectedTypesInputsBEExecuter executer = new SearchGetTrixSelectedTypesInputsBEExecuter(request, GetMetaParamsBuilder.buildGetMetaParams(id));
		BERequest req = createRequest(request, "get search trix selected types input filter",null);
		return proccessRequest(executer,req);
	}
	
	@POST
	@Path("/{type}/{id}/update-selected-types")
	@Produces("application/json")
	public Response updateTrixSelectedTypes(@Context HttpServletRequest request,@PathParam("type") String type,@PathParam("id") String id, GetDataGenericInput getDataGenericInput) {
		// Stores the client's selected types list under a collapsed-view context key built from a
		// fixed suffix. setNewRunReset(true) is applied before processing, as in every update
		// endpoint in this class.
		SearchUpdateSelectedListInputBEExecuter executer = new SearchUpdateSelectedListInputBEExecuter(request,SearchExecuterUtil.buildSearchConfigWrapper(id), getDataGenericInput, SearchConstants.ContextPrefixes.getCepCollapsedViewKey("cep-selected-types-filter-context"));
		executer.setNewRunReset(true);
		BERequest req = createRequest(request, "update search trix selected types",null);
		return proccessRequest(executer,req);
	}
	
	@POST
	@Path("/{type}/{id}/update-selected-groups")
	@Produces("application/json")
	public Response updateTrixSelectedGroups(@Context HttpServletRequest request,@PathParam("type") String type,@PathParam("id") String id, GetDataGenericInput getDataGenericInput) {
		// Mirrors the types update, with only the context-key suffix changed to the groups filter.
		// Keeping the two suffixes distinct keeps the two selections apart.
		SearchUpdateSelectedListInputBEExecuter executer = new SearchUpdateSelectedListInputBEExecuter(request, SearchExecuterUtil.buildSearchConfigWrapper(id), getDataGenericInput,  SearchConstants.ContextPrefixes.getCepCollapsedViewKey("cep-selected-groups-filter-context"));
		executer.setNewRunReset(true);
		BERequest req = createRequest(request, "update search trix selected groups",null);
		return proccessRequest(executer,req);
	}
	
	@POST 
	@Path("/{type}/{id}/update-selected-duration")
	@Produces("application/json")
	public Response updateTrixSelectedDuration(@Context HttpServletRequest request,@PathParam("type") String type,@PathParam("id") String id, GetDataGenericInput getDataGenericInput) {
		// A range update typed as Float for duration values and stored under the duration filter
		// constant. The number-of-events update below uses the same executer typed as Long.
		SearchUpdateSelectedRangeInputBEExecuter<Float> executer = new SearchUpdateSelectedRangeInputBEExecuter<Float>(request, SearchExecuterUtil.buildSearchConfigWrapper(id), getDataGenericInput,SearchConstants.CEP_EVENTS_DURATION_FILTER_CONTEXT);
		executer.setNewRunReset(true);
		BERequest req = createRequest(request, "update search trix selected duration",null);
		return proccessRequest(executer,req);
	}
	
	@GET
	@Path("/{type}/{id}/selected-events")
	@Produces("application/json")
	public Response getTrixSelectedNNumberOfEvents(@Context HttpServletRequest request,@PathParam("type") String type,@PathParam("id") String id){
		// Reads the selected number-of-events range that updateTrixSelectedNNumberOfEvents stores.
		SearchGetTrixSelectedNumberOfEventsBEExecuter executer = new SearchGetTrixSelectedNumberOfEventsBEExecuter(request, GetMetaParamsBuilder.buildGetMetaParams(id));
		BERequest req = createRequest(request, "get search trix selected events",null);
		return proccessRequest(executer,req);
	}
	
	@POST
	@Path("/{type}/{id}/update-selected-events") 
	@Produces("application/json")
	public Response updateTrixSelectedNNumberOfEvents(@Context HttpServletRequest request,@PathParam("type") String type,@PathParam("id") String id, GetDataGenericInput getDataGenericInput) {
		// Stores a Long range under the events-count filter context and resets the run like the
		// other updates.
		SearchUpdateSelectedRangeInputBEExecuter<Long> executer = new SearchUpdateSelectedRangeInputBEExecuter<Long>(request, SearchExecuterUtil.buildSearchConfigWrapper(id), getDataGenericInput,SearchConstants.CEP_EVENTS_COUNT_FILTER_CONTEXT);
		executer.setNewRunReset(true);
		BERequest req = createRequest(request, "update search trix selected events",null);
		return proccessRequest(executer,req);
	}
	
	@POST
	@Path("/{type}/{id}/chart")
	@Produces("application/json")
	public Response getTrixGraph(@Context HttpServletRequest request,@PathParam("type") String type,@PathParam("id") String id){
		// Declared as POST but reads no request body; only the meta params built from the id reach
		// the chart executer.
		SearchTrixChartModelBEExecuter executer = new SearchTrixChartModelBEExecuter(request, GetMetaParamsBuilder.buildGetMetaParams(id));
		BERequest req = createRequest(request, "get search trix summary chart",null);
		return proccessRequest(executer,req);
	}
	
	@GET
	@Path("/getTime")
	@Produces("application/json")
	public Response getTime(@Context HttpServletRequest request, @QueryParam("name") String name) {

		// Unlike the other executers, this one is built without the servlet request; its only
		// input is the name query parameter, which is null when absent.
		TimeBEExecuter executer = new TimeBEExecuter();
		executer.setName(name);
		BERequest req = createRequest(request, "get search info",null);

		return proccessRequest(executer, req);
	}
	/**
	 * Its path has no type segment and uses a literal search segment, unlike the other endpoints
	 * in this class.
	 */
	@POST
	@Path("/search/{id}/proxy/")
	@Produces("application/json")
	public Response getProxy(@Context HttpServletRequest request, ProxyRequest proxyRequest,@PathParam("id") String id) {
		// As in the PDF export, the search config for the id is attached before the executer is
		// built, since the executer takes the proxy request at construction.
		SearchExecuterUtil.addSearchConfigWrapper(proxyRequest, id);
		ProxyBEExecuter executer = new ProxyBEExecuter(request, proxyRequest);
		BERequest req = createRequest(request, "execute trix proxy request",null);
		return proccessRequest(executer,req);
	}
	
 }
