/*
 * Offers three versioned settings endpoints under /settings-general/1.0/, for quick update,
 * enabling security and restart. Each one sets success to true on the inherited response field and
 * returns it through createResponse, without building an executer or calling createRequest.
 */
package zalmerio.middleware.rest.resources.administration.settings;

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
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Map;

import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("/settings-general/1.0/")
@Tag(name = "Settings", description = "general system settings")
public class SettingsGeneralResource1_0 extends ZalmeRioRestResource {

	/**
	 * Accepts a JSON object of string keys to string values as the settings body.
	 */
	@POST
	@Path("quick-update")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@io.swagger.v3.oas.annotations.responses.ApiResponse(content = @Content(schema = @Schema(implementation = boolean.class)), description = "Quick update settings and return if success")
	@Operation(summary = "Quick update settings using parameters")
	public Response updateQuickSettings(@Context HttpServletRequest request, Map<String, String> settings) {
		//TODO: update quick settings
		response.setSuccess(true);
		// The reply comes from the inherited response field, so its content is whatever that field
		// holds once success has been set.
		return createResponse(response);
	}

	/**
	 * The enable flag comes from the query string, and a missing value arrives as false because it
	 * is a primitive boolean.
	 */
	@POST
	@Path("enable-security")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@io.swagger.v3.oas.annotations.responses.ApiResponse(content = @Content(schema = @Schema(implementation = boolean.class)), description = "Enable/Disable system and return if success")
	@Operation(summary = "Enable/Disable system security")
	public Response enableSecurity(@Context HttpServletRequest request,
			@QueryParam("enable") boolean enable) {
		//TODO: enable or disable system security
		response.setSuccess(true);
		return createResponse(response);
	}

	/**
	 * Restart is mapped to GET, so a plain fetch of this path reaches the handler.
	 */
	@GET
	@Path("restart")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@io.swagger.v3.oas.annotations.responses.ApiResponse(content = @Content(schema = @Schema(implementation = boolean.class)), description = "Ask system to restart and return if request send successful")
	@Operation(summary = "Restart system")
	public Response restart(@Context HttpServletRequest request) {
		//TODO: restart system
		response.setSuccess(true);
		return createResponse(response);
	}

}
