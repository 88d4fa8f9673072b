/*
 * Serves the /search REST endpoints by building a backend executer from the request and its
 * parameters, wrapping it in a BERequest with createRequest, and handing both to the inherited
 * proccessRequest. The two POST data endpoints also add the search-id header to whatever response
 * comes back. The GET variant of load-search runs a whole search in one call. It loads the search,
 * sends the loadData actions, polls updateView every 300 ms while the summary reports work in
 * progress, and returns the events page. If any step fails or returns a non-OK status, the same
 * load executer goes through proccessRequest instead.
 */
package zalmerio.middleware.restapi.resources.search;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import zalmerio.eye.util.WebUtil;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.search.SearchHandler;
import zalmerio.middleware.bl.search.executers.GetIsFirstSearchBEExecuter;
import zalmerio.middleware.bl.search.executers.LoadSearchBEExecuter;
import zalmerio.middleware.bl.search.executers.SearchGetEventsDataBEExecuter;
import zalmerio.middleware.bl.search.executers.SearchGetUpdatedDataBEExecuter;
import zalmerio.middleware.bl.search.pojo.GetDataParams;
import zalmerio.middleware.bl.search.pojo.LoadSearchParams;
import zalmerio.middleware.bl.search.pojo.SearchParams;
import zalmerio.middleware.bl.search.pojo.SearchSummary;
import zalmerio.middleware.bl.search.pojo.UISearchModel;
import zalmerio.middleware.common.ZalmeRioResponse;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.restapi.resources.filters.RestApiSecured;

/**
 * The security annotation sits on the class, so it covers every endpoint below, not just selected
 * methods.
 */
@RestApiSecured
@Path("/search")
public class SearchAPIResource extends ZalmeRioRestResource{

    /**
     * The GET load-search method also calls this endpoint internally, both to start the search and
     * to poll it.
     */
    @POST
    @Path("/update-search-model")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUpdatedSearchModel(@Context HttpServletRequest request, SearchParams params){
        SearchGetUpdatedDataBEExecuter executer = new SearchGetUpdatedDataBEExecuter(request, params);
        BERequest req = createRequest(request, "get updated search model", null);
        Response response = proccessRequest(executer, req);

        // The response is reassigned because addHeaderToResponse returns the Response to send, and
        // the header is added only after proccessRequest has built it.
        response = WebUtil.addHeaderToResponse(request, response, SearchHandler.SEARCH_ID_HEADER);
        return response;
    }

    @POST
    @Path("/get-events-data")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEventsData(@Context HttpServletRequest request, GetDataParams getDataParams){
        SearchGetEventsDataBEExecuter executer = new SearchGetEventsDataBEExecuter(request, getDataParams);
        BERequest req = createRequest(request, "get events data", null);
        Response response = proccessRequest(executer, req);

        response = WebUtil.addHeaderToResponse(request, response, SearchHandler.SEARCH_ID_HEADER);
        return response;
    }

    /**
     * Unlike the two data endpoints, this one returns the processed response without adding the
     * search-id header.
     */
    @GET
    @Path("/is-first")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getIsFirst(@Context HttpServletRequest request){
        GetIsFirstSearchBEExecuter executer = new GetIsFirstSearchBEExecuter(request);
        BERequest req = createRequest(request, "get is first search", null);
        return proccessRequest(executer, req);
    }

    @POST
    @Path("/load-search")
    @Produces(MediaType.APPLICATION_JSON)
    public Response loadSearchModel(@Context HttpServletRequest request, LoadSearchParams params){
        LoadSearchBEExecuter executer = new LoadSearchBEExecuter(request, params);
        BERequest req = createRequest(request, "load search using LoadSearchParams", null);
        return proccessRequest(executer, req);
    }

    /**
     * JAX-RS gives the primitive long parameters a value of 0 when the query string omits them, so
     * a missing startTime or endTime reaches the executer as 0.
     */
    @GET
    @Path("/load-search")
    @Produces(MediaType.APPLICATION_JSON)
    public Response loadSearchModel(@Context HttpServletRequest request, @QueryParam("query") String query, @QueryParam("startTime") long startTime, @QueryParam("endTime") long endTime, @QueryParam("username") String username, @QueryParam("password") String password){
        
        LoadSearchParams loadSearchParams = new LoadSearchParams();
        loadSearchParams.setQuery(query);
        loadSearchParams.setStartTime(startTime);
        loadSearchParams.setEndTime(endTime);
        loadSearchParams.setRequesterType(1);
        // These flags are fixed for this entry point, whereas the POST variant takes them from the
        // caller's LoadSearchParams.
        loadSearchParams.setValidateCacheTimes(false);
        loadSearchParams.setAllData(false);

          // first, try to load the search
          LoadSearchBEExecuter executer = new LoadSearchBEExecuter(request, loadSearchParams);
          try {
              // The executer runs directly here rather than through proccessRequest, and its
              // result is cast to Boolean. A non-Boolean, non-null result throws
              // ClassCastException, which the catch below turns into the fallback path.
              Object loadResult = executer.execute();
              if (loadResult != null && ((Boolean)loadResult) == true){

                SearchParams updateSearchParams = new SearchParams();
                
                //// mocking what's sent from the UI
                updateSearchParams.setActionsString("actionXPLG_EQloadDataXPLG_AMPresetModeXPLG_EQfalseXPLG_AMPisEmptySearchXPLG_EQfalseXPLG_AMPisErrorQueryXPLG_EQfalseXPLG_AMPwindowWidthXPLG_EQ1615XPLG_AMPwindowHeightXPLG_EQ216XPLG_AMPresponseIdXPLG_EQ-1");

                Response updatedSearchModelResponse = getUpdatedSearchModel(request, updateSearchParams);

                // as the page does, the view is updated until the search that loadData started has finished
                updateSearchParams.setActionsString("actionXPLG_EQupdateView");
                // Each pass sleeps 300 ms and repeats the same updateView request, so a search
                // that takes about 2 s is polled roughly seven times. The loop ends on a non-200
                // status, or once the summary reports neither running nor processing.
                while (updatedSearchModelResponse.getStatus() == HttpServletResponse.SC_OK && isSearchRunning(updatedSearchModelResponse)) {
                    Thread.sleep(300);
                    updatedSearchModelResponse = getUpdatedSearchModel(request, updateSearchParams);
                }

                if (updatedSearchModelResponse.getStatus() == HttpServletResponse.SC_OK){
                    // the search has finished: one answer holds its events page (the page's first answer,
                    // first=true, holds only the rows of its window, and the next one only the rows after them)
                    GetDataParams getDataParams = new GetDataParams();
                    getDataParams.setFirst(false);
                    getDataParams.setResponseId(0);
                    Response getEventsDataResponse2 = getEventsData(request, getDataParams);
                    // A non-OK events response is not returned; control falls through to the
                    // fallback at the end.
                    if (getEventsDataResponse2.getStatus() == HttpServletResponse.SC_OK){
                        return getEventsDataResponse2;
                    }
                }
              
              }              
          } catch (Exception e) {
              // Any exception in the chain is printed, including an interrupted sleep or a failed
              // cast, and the method then continues to the fallback rather than failing the
              // request.
              e.printStackTrace();
          }
          // The fallback reached when loading or polling did not produce an events page: the same
          // executer, already run once above, goes through the shared handler so the caller still
          // gets a normally wrapped response.
          BERequest req = createRequest(request, "load search using Rest API", null);
          return proccessRequest(executer, req);
    }

    /**
     * Anything other than a ZalmeRioResponse holding a UISearchModel with a summary counts as not
     * running, which stops the poll loop.
     */
    private static boolean isSearchRunning(Response response) {
        Object entity = response.getEntity();
        Object model = entity instanceof ZalmeRioResponse ? ((ZalmeRioResponse) entity).getResponse() : null;
        SearchSummary summary = model instanceof UISearchModel ? ((UISearchModel) model).getSummary() : null;
        return summary != null && (summary.isSearchRunning() || summary.isProcessing());
    }
}
