/*
 * Serves the read, form and action endpoints under /assets/v1.0/. Each endpoint turns its path,
 * query and body input into an AssetFilter, a view type string or a UIActionRequest, and wraps
 * them in a backend executer object. It then builds a BERequest from the servlet request with
 * createRequest and returns whatever the inherited proccessRequest produces for that executer and
 * request. The listing endpoints all funnel through getAllAssets, which supplies the default view.
 * Most endpoints choose the filter the same way: a non-empty id selects that single asset,
 * otherwise every asset of the path type is selected.
 */
package zalmerio.middleware.rest.resources.assets;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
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

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetFilter;
import zalmerio.common.assets.AssetFilters;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.pojo.MapValues;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.manager.administration.assets.executers.AssetFormActionBEExecuter;
import zalmerio.middleware.bl.manager.administration.assets.executers.AssetUIActionBEExecuter;
import zalmerio.middleware.bl.manager.administration.assets.executers.AssetsSaveFormBEExecuter;
import zalmerio.middleware.bl.manager.administration.assets.executers.AssetsUIViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.assets.executers.GetAssetFormActionBEExecuter;
import zalmerio.middleware.bl.manager.administration.assets.executers.RunAssetActionBEExecuter;
import zalmerio.middleware.bl.manager.administration.assets.pojo.UIActionRequest;
import zalmerio.middleware.common.ZalmeRioResponse;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

/**
 * REST resource for viewing assets, their forms and running asset actions.
 */
@Secured
@Path("/assets/v1.0/")
@Tag(name = "Asset",
        description = "this is the root of the assets api")
public class AssetResource extends ZalmeRioRestResource {
	final public static String CONF_MODEL_NAME ="asset";

	/**
	 * Returns the component assets.
	 *
	 */
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	public Response getAssets(
			@Context HttpServletRequest request,
			@QueryParam("viewType") String viewType,
			@QueryParam("filterType") String filterType,
			@QueryParam("selectorType") String selectorType,
			@QueryParam("detailed") boolean detailed) {

		// Only the component filter is applied here, and the view type is passed on as received so
		// that getAllAssets can fill in its default.
		AssetFilter assetFilter = AssetFilters.componentFilter();

		return getAllAssets(request, viewType, assetFilter);

	}

	/**
	 * Shared path for every listing endpoint. It carries no HTTP method annotation, so JAX-RS does
	 * not dispatch requests to it directly; callers pass a ready-made filter and a possibly null
	 * view type.
	 */
	public Response getAllAssets(HttpServletRequest request, String viewType, AssetFilter assetFilter) {
		// Only null is replaced: a request without viewType gets ViewType.Simple's string form,
		// while an empty viewType string is passed through unchanged.
		if (viewType == null){
			viewType = ViewType.Simple.toString();
		}
		// The executer is constructed with the chosen filter and view, and proccessRequest
		// receives it together with the request context built below.
		AssetsUIViewBEExecuter executer = new AssetsUIViewBEExecuter(assetFilter, viewType);

		List<String> permissions = new ArrayList<>();
		permissions.add("assets");
		// The label "view assets" and the null third argument are what createRequest records for
		// this call. The form view endpoint uses the same label.
		BERequest req = createRequest(request, "view assets", null);

		// The Response comes straight from proccessRequest, so status codes and error bodies are
		// decided there and not in this class.
		return proccessRequest(executer, req);

	}

	/**
	 * Returns all assets of the given type, or the asset with the given id.
	 *
	 */
    @GET
	@Path("/{type}")
	@Produces({MediaType.APPLICATION_JSON})
    @Operation(
            description = "get all assets for type",
            parameters = @Parameter(
                in = ParameterIn.PATH,
                description =  "The assets type",
                schema = @Schema(implementation = String.class)
            ),
            responses = {
                @ApiResponse( 
                    responseCode = "200",
                    content = @Content(schema = @Schema(implementation = Asset.class)),
                    description = "Get all assets for type"
                ),
                @ApiResponse(
                    responseCode = "400",
                    content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class)),
                    description = "Bad request"
                ),
                @ApiResponse( 
                    responseCode = "500",
                    content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class)),
                    description = "General internal error"
                )
            }
        )
    public Response getAllAssetsForType(@Context HttpServletRequest request, 
    @PathParam("type") String type,
			@QueryParam("viewType") String viewType,
			@QueryParam("filterType") String filterType,
			@QueryParam("selectorType") String selectorType,
			@QueryParam("id") String id) {

				AssetFilter assetFilter;

				// The id takes precedence over the path type. For example,
				// /assets/v1.0/server?id=42 yields idFilter("42"), and "server" plays no part in
				// the filter.
				if (StringUtil.isNotEmpty(id)) {
					assetFilter = AssetFilter.idFilter(id);
				} else {
					assetFilter = AssetFilters.allFilterByType(type);
				}

		return getAllAssets(request, viewType, assetFilter);
	}
	
	/**
	 * Returns the assets matching the posted filter.
	 *
	 */
    @POST
	@Path("/filter")
	@Produces({MediaType.APPLICATION_JSON})
    @Operation(
            description = "get all assets filter",
            responses = {
                @ApiResponse( 
                    responseCode = "200",
                    content = @Content(schema = @Schema(implementation = Asset.class)),
                    description = "Get all assets filter"
                ),
                @ApiResponse(
                    responseCode = "400",
                    content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class)),
                    description = "Bad request"
                ),
                @ApiResponse( 
                    responseCode = "500",
                    content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class)),
                    description = "General internal error"
                )
            }
        )
	public Response getAllAssetsFilter(@Context HttpServletRequest request, AssetFilter assetFilter) {

		// The posted filter is used exactly as received, and the null view type makes getAllAssets
		// fall back to the Simple view.
		return getAllAssets(request, null, assetFilter);

	}

	
	/**
	 * Returns the assets of the given type that match the filter.
	 *
	 */
    @GET
	@Path("/{type}/filter")
	@Produces({MediaType.APPLICATION_JSON})
    @Operation(
            description = "get all assets for filter type",
            parameters = @Parameter(
                in = ParameterIn.PATH,
                description =  "The assets type",
                schema = @Schema(implementation = String.class)
            ),
            responses = {
                @ApiResponse( 
                    responseCode = "200",
                    content = @Content(schema = @Schema(implementation = Asset.class)),
                    description = "Get all assets filter for type"
                ),
                @ApiResponse(
                    responseCode = "400",
                    content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class)),
                    description = "Bad request"
                ),
                @ApiResponse( 
                    responseCode = "500",
                    content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class)),
                    description = "General internal error"
                )
            }
        )
    public Response getAllAssetsFilterForType(@Context HttpServletRequest request, 
	@QueryParam("viewType") String viewType, 
    @PathParam("type") String type,
	AssetFilter assetFilter) {

				// Without a body, every asset of the path type is selected. With a body, the path
				// type overwrites any type set in the posted filter, so posting a filter with type
				// "a" to /b/filter searches type "b". The deserialized filter object itself is
				// modified.
				if (assetFilter == null){
					assetFilter = AssetFilters.allFilterByType(type);
				}else{
					assetFilter.setAssetType(type);
				}

		// A literal segment outweighs a template in JAX-RS matching, so GET /x/filter reaches this
		// method rather than getAsset's /{type}/{id}.
		return getAllAssets(request, viewType, assetFilter);
	}

	
	
	/**
	 * Save the asset form
	 *
	 */
    @POST
	@Path("/{type}/form")
	@Produces({MediaType.APPLICATION_JSON})
    @Operation(
            description = "save form",
            parameters = @Parameter(
                in = ParameterIn.PATH,
                description =  "The assets type",
                schema = @Schema(implementation = String.class)
            ),
            responses = {
                @ApiResponse( 
                    responseCode = "200",
                    content = @Content(schema = @Schema(implementation = Asset.class)),
                    description = "Get all assets for type"
                ),
                @ApiResponse(
                    responseCode = "400",
                    content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class)),
                    description = "Bad request"
                ),
                @ApiResponse( 
                    responseCode = "500",
                    content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class)),
                    description = "General internal error"
                )
            }
        )
	public Response saveAssetsForm(@Context HttpServletRequest request,
			@PathParam("type") String type,
			@QueryParam("id") String id,
			@QueryParam("viewType") String viewType, MapValues mapValues) {

				AssetFilter assetFilter;

				// This uses the same id-over-type rule as getAllAssetsForType. The id is also
				// handed to the executer separately below.
				if (StringUtil.isNotEmpty(id)) {
					assetFilter = AssetFilter.idFilter(id);
				} else {
					assetFilter = AssetFilters.allFilterByType(type);
				}

				// Saving defaults to the List view, unlike the listing endpoints, which default to
				// Simple through getAllAssets.
				if (viewType == null){
					viewType = ViewType.List.toString();
				}

				// The id and type reach the executer both directly and inside the filter.
				AssetsSaveFormBEExecuter executer = new AssetsSaveFormBEExecuter(id, type, assetFilter, viewType);
				// The posted form values are handed to the executer before it goes to
				// proccessRequest, so the save works on the submitted values.
				executer.setValues(mapValues.getValues());

		List<String> permissions = new ArrayList<>();
		permissions.add("assets");
		BERequest req = createRequest(request, "save asset form", null);

		return proccessRequest(executer, req);


	}
	
	
	/**
	 * Runs a form action with the posted form values.
	 *
	 */
    @POST
	@Path("/{type}/form/{actionType}")
	@Produces({MediaType.APPLICATION_JSON})
    @Operation(
            description = "action form",
            parameters = @Parameter(
                in = ParameterIn.PATH,
                description =  "The assets type",
                schema = @Schema(implementation = String.class)
            ),
            responses = {
                @ApiResponse( 
                    responseCode = "200",
                    content = @Content(schema = @Schema(implementation = Asset.class)),
                    description = "Get all assets for type"
                ),
                @ApiResponse(
                    responseCode = "400",
                    content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class)),
                    description = "Bad request"
                ),
                @ApiResponse( 
                    responseCode = "500",
                    content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class)),
                    description = "General internal error"
                )
            }
        )
	public Response formAction(@Context HttpServletRequest request,
			@PathParam("type") String type,
			@QueryParam("id") String id,
			MapValues mapValues, 
			@PathParam("actionType") String actionType) {

				AssetFilter assetFilter;

				// A non-empty id targets one asset. Otherwise the action applies to the filter
				// over every asset of the path type.
				if (StringUtil.isNotEmpty(id)) {
					assetFilter = AssetFilter.idFilter(id);
				} else {
					assetFilter = AssetFilters.allFilterByType(type);
				}

				// The actionType path segment names the action the executer runs on the posted
				// form values.
				AssetFormActionBEExecuter executer = new AssetFormActionBEExecuter(id, type, assetFilter, actionType);
				executer.setValues(mapValues.getValues());

				List<String> permissions = new ArrayList<>();
				permissions.add("assets");
				// The POST and GET variants of the form action record the same label.
				BERequest req = createRequest(request, "action asset form", null);

				return proccessRequest(executer, req);

			}
			
			
			/**
			 * Returns the form of a form action.
			 *
			 */
			@GET
			@Path("/{type}/form/{actionType}")
			@Produces({MediaType.APPLICATION_JSON})
			@Operation(
				description = "action form",
				parameters = @Parameter(
					in = ParameterIn.PATH,
					description =  "The assets type",
					schema = @Schema(implementation = String.class)
				),
				responses = {
					@ApiResponse( 
						responseCode = "200",
						content = @Content(schema = @Schema(implementation = Asset.class)),
						description = "Get all assets for type"
					),
					@ApiResponse(
						responseCode = "400",
						content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class)),
						description = "Bad request"
					),
					@ApiResponse( 
						responseCode = "500",
						content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class)),
						description = "General internal error"
					)
				}
			)
			public Response getFormAction(@Context HttpServletRequest request,
					@PathParam("type") String type,
					@QueryParam("id") String id,
					@PathParam("actionType") String actionType) {
						// The view is fixed to Form. This GET variant accepts no viewType
						// parameter to override it.
						String viewType = ViewType.Form.toString();
						AssetFilter assetFilter;
		
						// The filter is chosen by the same id-over-type rule as the POST variant,
						// so fetching and submitting an action form target the same assets.
						if (StringUtil.isNotEmpty(id)) {
							assetFilter = AssetFilter.idFilter(id);
						} else {
							assetFilter = AssetFilters.allFilterByType(type);
						}
		
						// Unlike the POST variant, no form values are set. The executer only
						// receives the filter, the action type and the Form view.
						GetAssetFormActionBEExecuter executer = new GetAssetFormActionBEExecuter(id, type, assetFilter, actionType, viewType);
		
						List<String> permissions = new ArrayList<>();
						permissions.add("assets");
						BERequest req = createRequest(request, "action asset form", null);
		
						return proccessRequest(executer, req);
		
					}
	

	/**
	 * Returns the form view of an asset type, filled from the asset with the given id if any.
	 *
	 */
    @GET
	@Path("/{type}/form")
	@Produces({MediaType.APPLICATION_JSON})
    @Operation(
            description = "get form view",
            parameters = @Parameter(
                in = ParameterIn.PATH,
                description =  "The assets type",
                schema = @Schema(implementation = String.class)
            ),
            responses = {
                @ApiResponse( 
                    responseCode = "200",
                    content = @Content(schema = @Schema(implementation = Asset.class)),
                    description = "Get all assets for type"
                ),
                @ApiResponse(
                    responseCode = "400",
                    content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class)),
                    description = "Bad request"
                ),
                @ApiResponse( 
                    responseCode = "500",
                    content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class)),
                    description = "General internal error"
                )
            }
        )
	public Response getFormView(@Context HttpServletRequest request,
			@PathParam("type") String type,
			@QueryParam("filterType") String filterType,
			@QueryParam("selectorType") String selectorType,
			@QueryParam("id") String id,
			@QueryParam("duplicate") boolean duplicate) {

				// The form view is always rendered with the Form view type, whatever the caller
				// sends.
				String viewType = ViewType.Form.toString();
				AssetFilter assetFilter;

				// Without an id the filter is null rather than a type filter, unlike the other
				// endpoints. The type still reaches the executer through setAssetType below.
				if (StringUtil.isNotEmpty(id)){
					assetFilter = AssetFilter.idFilter(id);
				}else{
					assetFilter = null;
				}
				

				AssetsUIViewBEExecuter executer = new AssetsUIViewBEExecuter(assetFilter, viewType);
				// The type is set separately because a null filter carries no type.
				executer.setAssetType(type);

				List<String> permissions = new ArrayList<>();
				permissions.add("assets");
				BERequest req = createRequest(request, "view assets", null);

				// A literal segment outweighs a template in JAX-RS matching, so GET /x/form
				// reaches this method and not getAsset with id "form".
				return proccessRequest(executer, req);

			}


	/**
	 * Returns the asset with the given id.
	 *
	 */
    @GET
	@Path("/{type}/{id}")
	@Produces({MediaType.APPLICATION_JSON})
    @Operation(
            description = "Returns the current asset",
            parameters = @Parameter(
                in = ParameterIn.PATH,
                description =  "The current asset's Id and type",
                schema = @Schema(implementation = String.class)
            ),
            responses = {
                @ApiResponse( 
                    responseCode = "200",
                    content = @Content(schema = @Schema(implementation = Asset.class)),
                    description = "Get Current Asset"
                ),
                @ApiResponse(
                    responseCode = "400",
                    content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class)),
                    description = "Bad request"
                ),
                @ApiResponse( 
                    responseCode = "500",
                    content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class)),
                    description = "General internal error"
                )
            }
        )
    public Response getAsset(@Context HttpServletRequest request, 
    @PathParam("type") String type,
    @PathParam("id") String id) {

				// Only the path id selects the asset; the type segment does not enter the filter.
				// The null view type passed below resolves to Simple.
				AssetFilter assetFilter = AssetFilter.idFilter(id);

		return getAllAssets(request, null, assetFilter);
    }	

	
	/**
	 * Runs an action on assets.
	 *
	 */
    @POST
	@Path("/action/{actionType}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response updateAssetsAction(@Context HttpServletRequest request, 
			@PathParam("actionType") String actionType, UIActionRequest actionRequest) {

				// The posted UIActionRequest goes to the executer unchanged, together with the
				// action name from the path.
				RunAssetActionBEExecuter executer = new RunAssetActionBEExecuter(actionType, actionRequest);

				List<String> permissions = new ArrayList<>();
				permissions.add("assets");
				BERequest req = createRequest(request, "update assets action", null);

				return proccessRequest(executer, req);
	}
	
	/**
	 * Runs an action on assets with an empty action request.
	 *
	 */
    @GET
	@Path("/action/{actionType}")
	public Response updateAssetsAction(@Context HttpServletRequest request, 
			@PathParam("actionType") String actionType) {

				// An empty UIActionRequest lets the GET form of this action reuse the same
				// executer as the POST form.
				UIActionRequest actionRequest = new UIActionRequest();
				RunAssetActionBEExecuter executer = new RunAssetActionBEExecuter(actionType, actionRequest);

				List<String> permissions = new ArrayList<>();
				permissions.add("assets");
				BERequest req = createRequest(request, "update assets action", null);

				// Because "action" is a literal segment, GET /action/x reaches this method and not
				// getAsset with type "action".
				return proccessRequest(executer, req);
	}

	/**
	 * Runs an action on the asset with the given id.
	 *
	 */
    @POST
	@Path("/{type}/{id}/action/{actionType}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response updateAssetAction(@Context HttpServletRequest request, 
			@PathParam("type") String type,
			@PathParam("id") String id,
			@PathParam("actionType") String actionType, 
			UIActionRequest actionRequest) {

				// The path id replaces any filter the posted request carried, so the action is
				// limited to that one asset. The id is also given to the executer directly.
				actionRequest.setAssetFilter(AssetFilter.idFilter(id));
				RunAssetActionBEExecuter executer = new RunAssetActionBEExecuter(actionType, id, actionRequest);

				List<String> permissions = new ArrayList<>();
				permissions.add("assets");
				BERequest req = createRequest(request, "update asset action", null);

				return proccessRequest(executer, req);
	}

	/**
	 * Runs an action on the asset with the given id, with an empty action request.
	 *
	 */
    @GET
	@Path("/{type}/{id}/action/{actionType}")
	public Response updateAssetAction(@Context HttpServletRequest request, 
			@PathParam("type") String type,
			@PathParam("id") String id,
			@PathParam("actionType") String actionType) {
				UIActionRequest actionRequest = new UIActionRequest();
				// This builds the same id filter as the POST variant, but on a new empty request,
				// because a GET carries no body.
				actionRequest.setAssetFilter(AssetFilter.idFilter(id));
						RunAssetActionBEExecuter executer = new RunAssetActionBEExecuter(actionType, id, actionRequest);
		
						List<String> permissions = new ArrayList<>();
						permissions.add("assets");
						BERequest req = createRequest(request, "update asset action", null);
		
						return proccessRequest(executer, req);
	}
	
	
	/**
	 * Produces UI actions
	 *
	 */
    @GET
	@Path("ui/actions")
	@Produces({MediaType.APPLICATION_JSON})
	public Response getUIActions(@Context HttpServletRequest request) {

		// The executer is constructed without arguments, so the response does not depend on any
		// request parameter.
		AssetUIActionBEExecuter executer = new AssetUIActionBEExecuter();

		List<String> permissions = new ArrayList<>();
		permissions.add("assets");
		BERequest req = createRequest(request, "get UI actions", null);

		return proccessRequest(executer, req);
	}


}
