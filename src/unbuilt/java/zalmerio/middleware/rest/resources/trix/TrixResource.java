/*
 * Exposes a secured set of HTTP endpoints that read and update trix data for one search,
 * identified by the id in the path. Each endpoint follows the same path: it builds a fresh
 * executer from that id, wraps the servlet request in a BERequest with a short description, and
 * passes both to the inherited proccessRequest, whose Response is returned. Read endpoints give
 * their executer parameters from SearchExecuterUtil, either meta params or data params. Update
 * endpoints instead pass a SearchConfigWrapper holding only the id, plus the JSON body. No state
 * is kept between calls, so endpoints can be called in any order.
 */
package zalmerio.middleware.rest.resources.trix;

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

import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.search.executers.SearchExecuterUtil;
import zalmerio.middleware.bl.search.executers.TimeBEExecuter;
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
import zalmerio.middleware.bl.search.executers.trix.SearchTrixProxyBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.SearchTrixSimpleEventsBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.SearchTrixSourcesBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.SearchUpdateTrixSelectedDurationBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.SearchUpdateTrixSelectedEventsBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.SearchUpdateTrixSelectedGroupsBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.SearchUpdateTrixSelectedTypesBEExecuter;
import zalmerio.middleware.bl.search.pojo.GetTransactionEventsParams;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;
import zalmerio.middleware.rest.resources.trix.pojo.ProxyRequest;

/**
 * The Secured annotation sits on the class, so it covers every endpoint below rather than being
 * repeated on each method.
 */
@Path("/trix/v1.0/")
@Secured
public class TrixResource extends ZalmeRioRestResource {

	// ********************** Search Trix Query *****************************//
	@POST
	@Path("/{type}/{id}/sources")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTrixSources(@Context HttpServletRequest request,
			@PathParam("type") String type, @PathParam("id") String id) {
		// Sources are read from meta params built from the id alone; although this is a POST, no
		// request body is read.
		SearchTrixSourcesBEExecuter executor = new SearchTrixSourcesBEExecuter(request,
				SearchExecuterUtil.buildGetMetaParams(id));
		// The description only labels the request; the third argument is null in every
		// createRequest call in this class.
		BERequest req = createRequest(request, "get search trix sources", null);

		// The inherited proccessRequest runs the executer in the context of the wrapped request,
		// and its Response is returned unchanged.
		Response response = proccessRequest(executor, req);
		return response;
	}

	@POST
	@Path("/{type}/{id}/events")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTrixEvents(@Context HttpServletRequest request,
			@PathParam("type") String type, @PathParam("id") String id,
			@QueryParam("pageNumber") Integer pageNumber, @QueryParam("viewType") String viewType) {
		// Events use data params rather than meta params, because this endpoint returns event rows
		// instead of summary figures.
		SearchTrixEventsBEExecuter executor = new SearchTrixEventsBEExecuter(request,
				SearchExecuterUtil.buildGetDataParams(id));
		// pageNumber is a boxed Integer and stays null when the query parameter is absent; it is
		// handed over as-is, and this method does no paging itself.
		executor.setPageNumber(pageNumber);
		// Only a missing viewType gets the default: with ?pageNumber=2 alone, the executer
		// receives "CEPDetails", while an explicit empty value "viewType=" passes through as an
		// empty string.
		if (viewType == null) {
			viewType = ViewType.CEPDetails.name();
		}
		executor.setViewType(viewType);

		BERequest req = createRequest(request, "get search trix events", null);

		Response response = proccessRequest(executor, req);
		return response;
	}

	@POST
	@Path("/{type}/{id}/simple-events")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTrixSimpleEvents(@Context HttpServletRequest request,
			@PathParam("type") String type, @PathParam("id") String id,
			GetTransactionEventsParams transactionEventsParams) {
		// The posted GetTransactionEventsParams body is merged with the id into the data params,
		// so callers can narrow the events through the body instead of query parameters.
		SearchTrixSimpleEventsBEExecuter executor = new SearchTrixSimpleEventsBEExecuter(request,
				SearchExecuterUtil.buildGetDataParams(id, transactionEventsParams));

		BERequest req = createRequest(request, "get search trix simple events", null);

		Response response = proccessRequest(executor, req);
		return response;
	}

	@GET
	@Path("/{type}/{id}/events-count")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTrixEventsCount(@Context HttpServletRequest request,
			@PathParam("type") String type, @PathParam("id") String id) {
		// The count and the avg, max and min duration endpoints below all share this shape: a GET
		// with meta params from the id and no input of their own.
		SearchGetTrixEventsCountBEExecuter executer = new SearchGetTrixEventsCountBEExecuter(
				request, SearchExecuterUtil.buildGetMetaParams(id));
		BERequest req = createRequest(request, "get search trix events count", null);

		Response response = proccessRequest(executer, req);
		return response;
	}

	@GET
	@Path("/{type}/{id}/avg-duration")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTrixAvgDuration(@Context HttpServletRequest request,
			@PathParam("type") String type, @PathParam("id") String id) {
		SearchGetTrixAvgDurationBEExecuter executer = new SearchGetTrixAvgDurationBEExecuter(
				request, SearchExecuterUtil.buildGetMetaParams(id));
		BERequest req = createRequest(request, "get search trix avg duration", null);

		Response response = proccessRequest(executer, req);
		return response;
	}

	@GET
	@Path("/{type}/{id}/max-duration")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTrixMaxDuration(@Context HttpServletRequest request,
			@PathParam("type") String type, @PathParam("id") String id) {
		SearchGetTrixMaxDurationBEExecuter executer = new SearchGetTrixMaxDurationBEExecuter(
				request, SearchExecuterUtil.buildGetMetaParams(id));
		BERequest req = createRequest(request, "get search trix max duration", null);

		Response response = proccessRequest(executer, req);
		return response;
	}

	@GET
	@Path("/{type}/{id}/min-duration")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTrixMinDuration(@Context HttpServletRequest request,
			@PathParam("type") String type, @PathParam("id") String id) {
		SearchGetTrixMinDurationBEExecuter executer = new SearchGetTrixMinDurationBEExecuter(
				request, SearchExecuterUtil.buildGetMetaParams(id));
		BERequest req = createRequest(request, "get search trix min duration", null);

		Response response = proccessRequest(executer, req);
		return response;
	}

	@GET
	@Path("/{type}/{id}/selected-duration")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTrixSelectedDuration(@Context HttpServletRequest request,
			@PathParam("type") String type, @PathParam("id") String id) {
		// Returns the duration currently selected for the search; the matching update endpoint
		// further down changes it.
		SearchGetTrixSelectedDurationBEExecuter executer = new SearchGetTrixSelectedDurationBEExecuter(
				request, SearchExecuterUtil.buildGetMetaParams(id));
		BERequest req = createRequest(request, "get search trix selected duration", null);

		Response response = proccessRequest(executer, req);
		return response;
	}

	@GET
	@Path("/{type}/{id}/selected-groups")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTrixSelectedGroups(@Context HttpServletRequest request,
			@PathParam("type") String type, @PathParam("id") String id) {
		// Reads the selected groups used as an input filter; it pairs with update-selected-groups,
		// as selected-types pairs with update-selected-types.
		SearchGetTrixSelectedGroupsInputsBEExecuter executer = new SearchGetTrixSelectedGroupsInputsBEExecuter(
				request, SearchExecuterUtil.buildGetMetaParams(id));
		BERequest req = createRequest(request, "get search trix selected groups input filter",
				null);

		Response response = proccessRequest(executer, req);
		return response;
	}

	@GET
	@Path("/{type}/{id}/selected-types")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTrixSelectedTypes(@Context HttpServletRequest request,
			@PathParam("type") String type, @PathParam("id") String id) {
		SearchGetTrixSelectedTypesInputsBEExecuter executer = new SearchGetTrixSelectedTypesInputsBEExecuter(
				request, SearchExecuterUtil.buildGetMetaParams(id));
		BERequest req = createRequest(request, "get search trix selected types input filter",
				null);

		Response response = proccessRequest(executer, req);
		return response;
	}

	@POST
	@Path("/{type}/{id}/update-selected-types")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateTrixSelectedTypes(@Context HttpServletRequest request,
			@PathParam("type") String type, @PathParam("id") String id,
			GetDataGenericInput getDataGenericInput) {
		// Each update endpoint sends the executer a config wrapper carrying only the search id,
		// plus the raw GetDataGenericInput body that holds the new selection.
		SearchUpdateTrixSelectedTypesBEExecuter executer = new SearchUpdateTrixSelectedTypesBEExecuter(
				request, getSearchConfigWrapper(id), getDataGenericInput);
		BERequest req = createRequest(request, "update search trix selected types", null);
		Response response = proccessRequest(executer, req);
		return response;
	}

	@POST
	@Path("/{type}/{id}/update-selected-groups")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateTrixSelectedGroups(@Context HttpServletRequest request,
			@PathParam("type") String type, @PathParam("id") String id,
			GetDataGenericInput getDataGenericInput) {
		SearchUpdateTrixSelectedGroupsBEExecuter executer = new SearchUpdateTrixSelectedGroupsBEExecuter(
				request, getSearchConfigWrapper(id), getDataGenericInput);
		BERequest req = createRequest(request, "update search trix selected groups", null);
		Response response = proccessRequest(executer, req);
		return response;
	}

	@POST
	@Path("/{type}/{id}/update-selected-duration")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateTrixSelectedDuration(@Context HttpServletRequest request,
			@PathParam("type") String type, @PathParam("id") String id,
			GetDataGenericInput getDataGenericInput) {
		// Changes the duration that the GET selected-duration endpoint reports.
		SearchUpdateTrixSelectedDurationBEExecuter executer = new SearchUpdateTrixSelectedDurationBEExecuter(
				request, getSearchConfigWrapper(id), getDataGenericInput);
		BERequest req = createRequest(request, "update search trix selected duration", null);
		Response response = proccessRequest(executer, req);
		return response;
	}

	@GET
	@Path("/{type}/{id}/selected-events")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTrixSelectedNNumberOfEvents(@Context HttpServletRequest request,
			@PathParam("type") String type, @PathParam("id") String id) {
		// Reads the selected number of events; update-selected-events below writes the same value.
		SearchGetTrixSelectedNumberOfEventsBEExecuter executer = new SearchGetTrixSelectedNumberOfEventsBEExecuter(
				request, SearchExecuterUtil.buildGetMetaParams(id));
		BERequest req = createRequest(request, "get search trix selected events", null);

		Response response = proccessRequest(executer, req);
		return response;
	}

	@POST
	@Path("/{type}/{id}/update-selected-events")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateTrixSelectedNNumberOfEvents(@Context HttpServletRequest request,
			@PathParam("type") String type, @PathParam("id") String id,
			GetDataGenericInput getDataGenericInput) {
		// Follows the same update pattern, with the body giving the new selected events.
		SearchUpdateTrixSelectedEventsBEExecuter executer = new SearchUpdateTrixSelectedEventsBEExecuter(
				request, getSearchConfigWrapper(id), getDataGenericInput);
		BERequest req = createRequest(request, "update search trix selected events", null);
		Response response = proccessRequest(executer, req);
		return response;
	}

	@POST
	@Path("/{type}/{id}/chart")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTrixGraph(@Context HttpServletRequest request,
			@PathParam("type") String type, @PathParam("id") String id) {
		// The summary chart is built from meta params alone, so this POST reads no body.
		SearchTrixChartModelBEExecuter executer = new SearchTrixChartModelBEExecuter(request,
				SearchExecuterUtil.buildGetMetaParams(id));
		BERequest req = createRequest(request, "get search trix summary chart", null);

		Response response = proccessRequest(executer, req);
		return response;
	}

	/**
	 * Builds a new wrapper per call with only the search id set, so executers cannot share config
	 * objects between requests; a null id is stored as given.
	 */
	protected static SearchConfigWrapper getSearchConfigWrapper(String searchId) {
		SearchConfigWrapper config = new SearchConfigWrapper();
		config.setSearchId(searchId);
		return config;
	}

	@GET
	@Path("/getTime")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTime(@Context HttpServletRequest request,
			@QueryParam("name") String name) {
		// getTime sits outside the {type}/{id} paths and needs no search; the executer is created
		// without the servlet request and gets only the name query value, which is null when
		// absent.
		TimeBEExecuter executer = new TimeBEExecuter();
		executer.setName(name);
		BERequest req = createRequest(request, "get search info", null);
		return proccessRequest(executer, req);
	}

	@POST
	@Path("/search/{id}/proxy/")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTrixOvertimeChart(@Context HttpServletRequest request,
			ProxyRequest proxyRequest, @PathParam("id") String id) {
		// The wrapper is built before the body is checked, although it is used only when the body
		// lacks a usable config.
		SearchConfigWrapper searchConfigWrapper = getSearchConfigWrapper(id);
		
		// A missing body is replaced by an empty ProxyRequest, so the config checks below cannot
		// dereference null.
		if(proxyRequest == null){
			proxyRequest = new ProxyRequest();
		}
		
		// A config already in the body wins. With body searchId "a" and path id "b", "a" is kept;
		// with no config or a null searchId, and path id "b", the config becomes the wrapper for
		// "b". If StringUtil reports the path id as empty, the body's config is left as it was,
		// which may still be null.
		if((proxyRequest.getConfig() == null || proxyRequest.getConfig().getSearchId() == null) && StringUtil.isNotEmpty(id)){
			proxyRequest.setConfig(searchConfigWrapper);
		}
		
		// The executer receives the whole proxy request, including the config resolved above.
		SearchTrixProxyBEExecuter executer = new SearchTrixProxyBEExecuter(request, proxyRequest);
		
		BERequest req = createRequest(request, "execute trix proxy request ", null);
		
		Response response = proccessRequest(executer, req);
		return response;
	}

}
