package zalmerio.middleware.rest.resources.search.trix;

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

import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.context.cep.CEPFlowViewMode;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.search.SearchHandler;
import zalmerio.middleware.bl.search.executers.trix.SearchGetTrixSelectedTypesInputsBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.SearchUpdateSelectedListInputBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.cep.SearchCEPEventsBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.cep.SearchCepBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.cep.SearchCepGetFlowBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.cep.SearchCepGetPreviewBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.cep.SearchCepGetSourcesBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.cep.SearchCepGetSummaryBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.cep.SearchCepUpdateSelectedListInputBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.cep.SearchCepUpdateSelectedNodeBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.cep.SearchCepUpdateSelectedSourcesInputBEExecuter;
import zalmerio.middleware.bl.search.executers.trix.cep.SearchGetTrixCepSelectedGroupsInputsBEExecuter;
import zalmerio.middleware.bl.search.executers.util.GetDataParamsBuilder;
import zalmerio.middleware.bl.search.executers.util.GetMetaParamsBuilder;
import zalmerio.middleware.bl.search.executers.util.SearchExecuterUtil;
import zalmerio.middleware.bl.search.executers.v1_0.ResultByActionUpdater;
import zalmerio.middleware.bl.search.executers.v1_0.SearchEventsBEExecuter;
import zalmerio.middleware.bl.search.pojo.GetTransactionEventsParams;
import zalmerio.middleware.bl.search.pojo.SearchParams;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;
import zalmerio.middleware.rest.resources.filters.Secured;
import zalmerio.middleware.rest.resources.search.AbstractSearchResource;

/**
 * Every endpoint follows the same steps: build an executer, configure it, wrap the servlet request
 * with a description, and hand both to proccessRequest, whose Response is returned unchanged. The
 * {type} path segment is never read by any method.
 */
@Secured
@Path("/trix/v1.0/")
public class TrixCepResource extends AbstractSearchResource {

    /**
     * Gets trix simple events from search get Data endpoint
     *
     * @param request            HttpServletRequest
     * @param type               the search type
     * @param id                 the search config id
     * @param transactionEventsParams The Search params
     * @return Response to the client
     */
    @POST
    @Path("/{type}/{id}/simple-events/cep/")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTrixSimpleEvents(@Context HttpServletRequest request, @PathParam("type") String type, @PathParam("id") String id,
                                        GetTransactionEventsParams transactionEventsParams) {

        // The simple-events endpoint runs the CEP events executer with get-data parameters built
        // from the config id and the request body.
        SearchEventsBEExecuter executor    = new SearchCEPEventsBEExecuter(request, GetDataParamsBuilder.buildGetDataParams(id, transactionEventsParams));
        BERequest              req = null;

        // The state key and table config path select the state slot and table layout for simple
        // events; they are set before the request is processed so the executer sees them when it
        // runs.
        executor.setStateKey("trix-simple-events");
        executor.setTableConfigPath(SearchHandler.TRIX_SIMPLE_TABLE_CONFIG_PATH);

        req = createRequest(request, "get search trix simple events", null);

        return proccessRequest(executor, req);

    }

    /**
     * Gets CEP drill down by CEP id
     *
     * @param request HttpServletRequest
     * @param type    the search type
     * @param id      the search config id
     * @param cepId   the cep id
     * @return Response to the client
     */
    @GET
    @Path("/{type}/{id}/cep/{cepId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getCep(@Context HttpServletRequest request, @PathParam("type") String type, @PathParam("id") String id, @PathParam("cepId") String cepId, @QueryParam("configId") String configId) {

        // The wrapper is built from the path id and then given the optional configId query value,
        // which may be null if the parameter is absent.
        SearchConfigWrapper config = SearchExecuterUtil.buildSearchConfigWrapper(id);
        config.setConfigId(configId);
        // The executer receives the config wrapper, and the cep id is set on it before processing
        // so the drill down is scoped to that CEP.
        SearchCepBEExecuter executer = new SearchCepBEExecuter(request, config);
        executer.setCepId(cepId);
        BERequest req = null;
        req = createRequest(request, "get cep drill down", null);

        return proccessRequest(executer, req);
    }

    /**
     * Gets CEP flow
     *
     * @param request HttpServletRequest
     * @param type    the search type
     * @param id      the search config id
     * @param cepId   The cepId id
     * @return Response to the client
     */
    @POST
    @Path("/{type}/{id}/cep/{cepId}/flow")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getCepFlow(@Context HttpServletRequest request, @PathParam("type") String type, @PathParam("id") String id, @PathParam("cepId") String cepId, @QueryParam("cepFlowViewMode") String cepFlowViewMode) {

        // A missing or empty view mode falls back to AUTO, so the lookup below always receives a
        // value even when the query parameter is omitted.
        if (StringUtil.isEmpty(cepFlowViewMode)) {
            cepFlowViewMode = CEPFlowViewMode.AUTO.getValue();
        }

        // Flow, preview, summary and the selected-list getters all build their executers from
        // get-meta parameters of the config id, while the update endpoints use a full config
        // wrapper.
        SearchCepGetFlowBEExecuter executer = new SearchCepGetFlowBEExecuter(request, GetMetaParamsBuilder.buildGetMetaParams(id));

        executer.setCepId(cepId);
        // The string is mapped to the enum here; what an unrecognised value maps to is decided by
        // CEPFlowViewMode.getCepFlowViewMode, not by this method.
        executer.setCepFlowViewMode(CEPFlowViewMode.getCepFlowViewMode(cepFlowViewMode));

        BERequest req = createRequest(request, "get cep flow ", null);
        return proccessRequest(executer, req);
    }

    /**
     * Gets CEP details
     *
     * @param request HttpServletRequest
     * @param id      the search config id
     * @param cepId   The cepId id
     * @return Response to the client
     */
    @GET
    @Path("/{type}/{id}/cep/{cepId}/preview")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getCepDetails(@Context HttpServletRequest request, @PathParam("id") String id, @PathParam("cepId") String cepId) {

        // The {type} path segment is not bound here; only id and cepId are used.
        SearchCepGetPreviewBEExecuter executer = new SearchCepGetPreviewBEExecuter(request, GetMetaParamsBuilder.buildGetMetaParams(id));

        executer.setCepId(cepId);

        BERequest req = createRequest(request, "get cep details ", null);
        return proccessRequest(executer, req);
    }

    /**
     * Gets CEP summary
     *
     * @param request HttpServletRequest
     * @param type    the search type
     * @param id      the search config id
     * @return Response to the client
     */
    @POST
    @Path("/{type}/{id}/cep/{cepId}/summary")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getCepSummary(@Context HttpServletRequest request, @PathParam("type") String type, @PathParam("id") String id, @PathParam("cepId") String cepId) {

        // The cep id is set before processing so the summary is computed for that CEP.
        SearchCepGetSummaryBEExecuter executer = new SearchCepGetSummaryBEExecuter(request, GetMetaParamsBuilder.buildGetMetaParams(id));
        executer.setCepId(cepId);

        BERequest req = createRequest(request, "get cep summary ", null);
        return proccessRequest(executer, req);
    }

    /**
     * Updates the selected CEP node
     *
     * @param request HttpServletRequest
     * @param type    the search type
     * @param id      the search config id
     * @param cepId   the cep id
     * @param input   the selected node details input to update
     * @return Response to the client
     */
    @POST
    @Path("/{type}/{id}/cep/{cepId}/selectedNode")
    @Produces({MediaType.APPLICATION_JSON})
    public Response selectedNode(@Context HttpServletRequest request, @PathParam("type") String type, @PathParam("id") String id, @PathParam("cepId") String cepId, SelectedNodeInput input) {

        // When no request body is sent, the node is built from the "type" and "value" form or
        // query parameters instead. Note that "type" here is the request parameter, not the {type}
        // path segment.
        if (input == null) {
            input = new SelectedNodeInput(request.getParameter("type"), request.getParameter("value"));
        }

        // The cepId path segment is not passed to the executer; only the search config id and the
        // node input are used.
        SearchCepUpdateSelectedNodeBEExecuter executer = new SearchCepUpdateSelectedNodeBEExecuter(request, SearchExecuterUtil.buildSearchConfigWrapper(id), input);
        // Attaches a ResultByActionUpdater so the executer can update the result according to the
        // action taken, as the other update endpoints in this class also do.
        executer.setResultByActionUpdater(new ResultByActionUpdater());

        // The description reuses the summary endpoint's text, so request logs cannot tell this
        // call apart from getCepSummary.
        BERequest req = createRequest(request, "get cep summary ", null);
        return proccessRequest(executer, req);
    }

    /**
     * Gets Trix cep config selected groups
     *
     * @param request HttpServletRequest
     * @param type    the search type
     * @param id      the search config id
     * @return Response to the client
     */
    @GET
    @Path("/{type}/{id}/selected-groups/{cepId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTrixSelectedGroups(@Context HttpServletRequest request, @PathParam("type") String type, @PathParam("id") String id, @PathParam("cepId") String cepId) {

        // The cepId path segment is bound but not passed to the executer.
        SearchGetTrixCepSelectedGroupsInputsBEExecuter executer = new SearchGetTrixCepSelectedGroupsInputsBEExecuter(request, GetMetaParamsBuilder.buildGetMetaParams(id));
        BERequest req = null;
        req = createRequest(request, "get search trix selected groups input filter", null);
        return proccessRequest(executer, req);

    }

    /**
     * Updates trix cep config selected groups list
     *
     * @param request HttpServletRequest
     * @param type    the search type
     * @param id      the search config id
     * @param getDataGenericInput The GetDataGenericInput object
     * @return Response to the client
     */
    @POST
    @Path("/{type}/{id}/update-selected-groups/{cepId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateTrixSelectedGroups(@Context HttpServletRequest request, @PathParam("type") String type, @PathParam("id") String id, @PathParam("cepId") String cepId, GetDataGenericInput getDataGenericInput) {

        // The filter state is stored under the CEP drill-down view key for
        // "cep-selected-groups-filter-context"; the getter endpoint has to resolve the same key
        // for a saved selection to be read back.
        SearchCepUpdateSelectedListInputBEExecuter executer = new SearchCepUpdateSelectedListInputBEExecuter(request, SearchExecuterUtil.buildSearchConfigWrapper(id), getDataGenericInput, SearchConstants.ContextPrefixes.getCepDrillDownViewKey("cep-selected-groups-filter-context"));
        // Only the groups update requests a new-run reset; the types update below does not set
        // this flag.
        executer.setNewRunReset(true);
        executer.setResultByActionUpdater(new ResultByActionUpdater());

        BERequest req = null;
        req = createRequest(request, "update search trix selected groups", null);
        return proccessRequest(executer, req);

    }

    /**
     * Gets trix cep config selected cep types
     *
     * @param request HttpServletRequest
     * @param type    the search type
     * @param id      the search config id
     * @return Response to the client
     */
    @GET
    @Path("/{type}/{id}/selected-types/{cepId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTrixSelectedTypes(@Context HttpServletRequest request, @PathParam("type") String type, @PathParam("id") String id, @PathParam("cepId") String cepId) {

        // The cepId path segment is bound but not passed to the executer.
        SearchGetTrixSelectedTypesInputsBEExecuter executer = new SearchGetTrixSelectedTypesInputsBEExecuter(request, GetMetaParamsBuilder.buildGetMetaParams(id));
        BERequest req = null;
        req = createRequest(request, "get search trix selected types input filter", null);
        return proccessRequest(executer, req);
    }

    /**
     * Updates trix cep config selected types list
     *
     * @param request HttpServletRequest
     * @param type    the search type
     * @param id      the search config id
     * @param getDataGenericInput The GetDataGenericInput object
     * @return Response to the client
     */
    @POST
    @Path("/{type}/{id}/update-selected-types/{cepId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateTrixSelectedTypes(@Context HttpServletRequest request, @PathParam("type") String type, @PathParam("id") String id, @PathParam("cepId") String cepId, GetDataGenericInput getDataGenericInput) {

        // This uses the generic SearchUpdateSelectedListInputBEExecuter rather than the
        // CEP-specific executer used for groups, with the key "cep-selected-types-filter-context".
        SearchUpdateSelectedListInputBEExecuter executer = new SearchUpdateSelectedListInputBEExecuter(request, SearchExecuterUtil.buildSearchConfigWrapper(id), getDataGenericInput, SearchConstants.ContextPrefixes.getCepDrillDownViewKey("cep-selected-types-filter-context"));
        executer.setResultByActionUpdater(new ResultByActionUpdater());

        BERequest req = null;
        req = createRequest(request, "update search trix selected types", null);
        return proccessRequest(executer, req);
    }

    /**
     * Gets trix cep sources
     *
     * @param request HttpServletRequest
     * @param id      the search config id
     * @return Response to the client
     */
    @POST
    @Path("/{type}/{id}/sources/{cepId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTrixSources(@Context HttpServletRequest request, @PathParam("id") String id, @PathParam("cepId") String cepId) {

        // The cepId path segment is bound but not passed on; the sources are resolved from the
        // search config id alone.
        SearchCepGetSourcesBEExecuter executer = new SearchCepGetSourcesBEExecuter(request, GetMetaParamsBuilder.buildGetMetaParams(id));
        BERequest req = null;
        // The description text is the same one the selected-types update uses, so log entries for
        // both calls look alike.
        req = createRequest(request, "update search trix selected types", null);
        return proccessRequest(executer, req);
    }

    /**
     * Update selected sources for cep config
     *
     * @param request HttpServletRequest
     * @param type    the search type
     * @param id      the search id
     * @param params  The SearchParams object
     * @return Response to the client
     */
    @POST
    @Path("/{type}/{id}/update-selected-sources/{cepId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateSelectedSources(@Context HttpServletRequest request, @PathParam("type") String type, @PathParam("id") String id, @PathParam("cepId") String cepId, SearchParams params) {

        // Built only from the request body; the id and cepId path segments are not passed to the
        // executer.
        SearchCepUpdateSelectedSourcesInputBEExecuter executer = new SearchCepUpdateSelectedSourcesInputBEExecuter(request, params);
        executer.setResultByActionUpdater(new ResultByActionUpdater());

        BERequest req = null;
        // Shares its description text with the types update and the sources endpoint.
        req = createRequest(request, "update search trix selected types", null);
        return proccessRequest(executer, req);
    }
}
