/*
 * Handles creating, updating and deleting assets under the same /assets/v1.0/ base path as the
 * read endpoints. Each method builds one backend executer and a BERequest from the servlet
 * request, then returns the Response from the inherited proccessRequest. Create and update both
 * use SaveAssetBEExecuter with the path type and the raw Jackson JsonNode body, and differ only in
 * the boolean flag they pass. Delete identifies the asset only by the type and id path segments.
 */
package zalmerio.middleware.rest.resources.assets;

import com.fasterxml.jackson.databind.JsonNode;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.BasicAsset;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.administration.assets.executers.DeleteAssetBEExecuter;
import zalmerio.middleware.bl.manager.administration.assets.executers.SaveAssetBEExecuter;
import zalmerio.middleware.common.ZalmeRioResponse;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

/**
 * REST resource for creating, updating and removing assets.
 */
@Secured
@Path("/assets/v1.0/")
@Tag(name = "Asset",
        description = "this is the root of the assets api")
public class CruderAssetResource extends ZalmeRioRestResource {
	final public static String CONF_MODEL_NAME ="asset";

	/**
	 * Creates a new asset of the given type.
	 *
	 */
    @POST
	@Path("/{type}")
	@Produces({MediaType.APPLICATION_JSON})
    @Operation(
            description = "Create new asset",
            parameters = @Parameter(
                in = ParameterIn.PATH,
                description =  "The assets type",
                schema = @Schema(implementation = String.class)
            ),
            responses = {
                @ApiResponse( 
                    responseCode = "200",
                    content = @Content(schema = @Schema(implementation = Asset.class)),
                    description = "Asset created"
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
            },
            requestBody = @RequestBody(
                content = @Content(schema = @Schema(implementation = BasicAsset.class))
            )
        )
    public Response createAsset(@Context HttpServletRequest request, 
    @PathParam("type") String type, JsonNode assetNode) {

				// The true flag is what distinguishes creation from the update call below. The
				// body is passed as an untyped JsonNode, so its shape is interpreted by the
				// executer.
				SaveAssetBEExecuter executer = new SaveAssetBEExecuter(type, assetNode,true);

				List<String> permissions = new ArrayList<>();
		permissions.add("assets");
		BERequest req = createRequest(request, "create asset", null);

		return proccessRequest(executer, req);
    }	

	/**
	 * Updates an existing asset of the given type.
	 *
	 */
    @PUT
	@Path("/{type}")
	@Produces({MediaType.APPLICATION_JSON})
    @Operation(
            description = "update asset",
            parameters = @Parameter(
                in = ParameterIn.PATH,
                description =  "The assets type",
                schema = @Schema(implementation = String.class)
            ),
            responses = {
                @ApiResponse( 
                    responseCode = "200",
                    content = @Content(schema = @Schema(implementation = Asset.class)),
                    description = "Asset updated"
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
            },
            requestBody = @RequestBody(
                content = @Content(schema = @Schema(implementation = BasicAsset.class))
            )
        )
    public Response updateAsset(@Context HttpServletRequest request, 
    @PathParam("type") String type, JsonNode assetNode) {

		
				// The same executer is used with false. The path carries only the type, so the
				// asset being updated can only be identified from the JSON body.
				SaveAssetBEExecuter executer = new SaveAssetBEExecuter(type, assetNode, false);

				List<String> permissions = new ArrayList<>();
		permissions.add("assets");
		BERequest req = createRequest(request, "update asset", null);

				return proccessRequest(executer, req);
    }	

	
	/**
	 * Removes the asset with the given type and id.
	 *
	 */
    @DELETE
	@Path("/{type}/{id}")
	@Produces({MediaType.APPLICATION_JSON})
    @Operation(
            description = "Remove asset",
            parameters = @Parameter(
                in = ParameterIn.PATH,
                description =  "The current asset's Id and type",
                schema = @Schema(implementation = String.class)
            ),
            responses = {
                @ApiResponse( 
                    responseCode = "200",
                    content = @Content(schema = @Schema(implementation = Boolean.class)),
                    description = "Remove current asset"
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
    public Response removeAsset(@Context HttpServletRequest request, 
    @PathParam("type") String type,
    @PathParam("id") String id) {
		
		// No body is read. The type and id from the path are all the executer receives.
		DeleteAssetBEExecuter executer = new DeleteAssetBEExecuter(type, id);

				List<String> permissions = new ArrayList<>();
		permissions.add("assets");
		BERequest req = createRequest(request, "create asset", null);

				return proccessRequest(executer, req);
    }	


}
