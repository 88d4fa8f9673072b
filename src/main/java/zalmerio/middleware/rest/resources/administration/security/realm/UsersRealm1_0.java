/*
 * Serves user management for the security realm over REST, with handlers to list, read, add,
 * update and delete users. Each handler builds a business executer for its operation, turns the
 * servlet request into a BERequest through the inherited createRequest with an operation name and
 * a permission list, and returns whatever the inherited proccessRequest produces from the pair.
 * The two read handlers attach a view representation to the executer first and ask for the
 * "generalUserSettings" permission, while the three write handlers share the static
 * defaultPermissions list. Add and update answer 400 through the inherited response field, before
 * any executer is built, when the name in the body differs from the name in the path.
 */
package zalmerio.middleware.rest.resources.administration.security.realm;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.view.ViewRepresentation;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.manager.administration.security.realm.executers.SecurityAddUserExecuter;
import zalmerio.middleware.bl.manager.administration.security.realm.executers.SecurityDeleteUserExecuter;
import zalmerio.middleware.bl.manager.administration.security.realm.executers.SecurityUpdateUserExecuter;
import zalmerio.middleware.bl.manager.administration.security.realm.executers.SecurityUserListViewExecuter;
import zalmerio.middleware.bl.manager.administration.security.realm.executers.SecurityUserViewExecuter;
import zalmerio.middleware.bl.manager.administration.security.realm.pojo.RealmUserDetailed;
import zalmerio.middleware.common.ZalmeRioResponse;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("/security/realm/1.0/users/")
@Tag(name = "Security Realm", description = "")
public class UsersRealm1_0 extends ZalmeRioRestResource {

	/**
	 * Used both as the view configuration key for getViewRepresentation and as the operation name
	 * of the two read requests.
	 */
	public static final String CONF_MODEL_NAME = "SecurityUserTable";

	/**
	 * Filled once by the static block below and passed as the same list object to the add, update
	 * and delete requests, so an entry added here affects all three of them.
	 */
	private static final List<String> defaultPermissions = new ArrayList<>();

	static {
		defaultPermissions.add("EditUsers");
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Operation(summary = "Get all users ", responses = {
			@ApiResponse(responseCode = "200", content = @Content(schema = @Schema(implementation = RealmUserDetailed.class)), description = "Get All Users"),
			@ApiResponse(responseCode = "400", content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class)), description = "Bad request"),
			@ApiResponse(responseCode = "500", content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class)), description = "General internal error") })
	public Response getUsers(@Context HttpServletRequest request, @QueryParam("viewType") String viewType,
			@QueryParam("detailed") boolean detailed) {
		// The viewType query value is passed on as given and is null when absent, while the
		// detailed flag falls back to false for a missing primitive boolean parameter.
		ViewRepresentation viewRepresentation = getViewRepresentation(viewType, CONF_MODEL_NAME);
		BEExecuter executer = new SecurityUserListViewExecuter(detailed);
		List<String> permissions = new ArrayList<>();
		permissions.add("generalUserSettings");
		// The view is set on the executer before the request is built and processed, so the
		// executer already holds it when proccessRequest runs.
		executer.setViewBuilder(viewRepresentation);
		BERequest req = createRequest(request, CONF_MODEL_NAME, permissions);
		return proccessRequest(executer, req);
	}

	@GET
	@Path("/{name}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", content = @Content(schema = @Schema(implementation = RealmUserDetailed.class)), description = "Get User"),
			@ApiResponse(responseCode = "403", content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class)), description = "Forbidden"),
			@ApiResponse(responseCode = "500", content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class)), description = "General internal error") })
	@Operation(summary = "Get user detailed")
	public Response getUser(@Context HttpServletRequest request, @PathParam("name") String name) {

		// Unlike getUsers, the view type is fixed to Simple, so a single user cannot be asked for
		// in another view.
		ViewRepresentation viewRepresentation = getViewRepresentation(ViewType.Simple.toString(), CONF_MODEL_NAME);
		BEExecuter executer = new SecurityUserViewExecuter(name);
		List<String> permissions = new ArrayList<>();
		permissions.add("generalUserSettings");
		executer.setViewBuilder(viewRepresentation);
		BERequest req = createRequest(request, CONF_MODEL_NAME, permissions);
		return proccessRequest(executer, req);
	}

	@POST
	@Path("/{name}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", content = @Content(schema = @Schema(implementation = RealmUserDetailed.class)), description = "Add User"),
			@ApiResponse(responseCode = "400", content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class)), description = "Bad request"),
			@ApiResponse(responseCode = "403", content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class)), description = "Forbidden"),
			@ApiResponse(responseCode = "500", content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class)), description = "General internal error") })
	@Operation(summary = "Add user to realm")
	public Response addUser(@Context HttpServletRequest request, @PathParam("name") String name,
			RealmUserDetailed user) {

		// The check is an exact, case-sensitive String.equals, so a path of "alice" with a body
		// name of "Alice" is rejected with 400.
		if (!user.getName().equals(name)) {
			// The error goes into the inherited response field and createResponse turns it into
			// the reply, so a mismatch creates no executer and no BERequest.
			response.setSuccess(false);
			response.setHttpStatusCode(400);
			response.setErrorMessage("names in POST Body and in URL path do not match");
			return createResponse(response);
		}

		BEExecuter executer = new SecurityAddUserExecuter(user);
		// Write requests use their own operation names instead of CONF_MODEL_NAME and carry the
		// permissions held in defaultPermissions.
		BERequest req = createRequest(request, "securityAddUser", defaultPermissions);
		return proccessRequest(executer, req);
	}

	@PUT
	@Path("/{name}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", content = @Content(schema = @Schema(implementation = RealmUserDetailed.class)), description = "Update User"),
			@ApiResponse(responseCode = "400", content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class)), description = "Bad request"),
			@ApiResponse(responseCode = "403", content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class)), description = "Forbidden"),
			@ApiResponse(responseCode = "500", content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class)), description = "General internal error") })
	@Operation(summary = "Update user")
	public Response updateUser(@Context HttpServletRequest request, @PathParam("name") String name,
			RealmUserDetailed user) {

		// Same name guard and message text as addUser, so an update sent to one user's path cannot
		// carry another user's data.
		if (!user.getName().equals(name)) {
			response.setSuccess(false);
			response.setHttpStatusCode(400);
			response.setErrorMessage("names in POST Body and in URL path do not match");
			return createResponse(response);
		}

		BEExecuter executer = new SecurityUpdateUserExecuter(user);
		BERequest req = createRequest(request, "securityUpdateUser", defaultPermissions);
		return proccessRequest(executer, req);
	}

	@DELETE
	@Path("/{name}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiResponses(value = {
			@ApiResponse(responseCode = "200", content = @Content(schema = @Schema(implementation = RealmUserDetailed.class))),
			@ApiResponse(responseCode = "403", content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class)), description = "Forbidden"),
			@ApiResponse(responseCode = "500", content = @Content(schema = @Schema(implementation = ZalmeRioResponse.class)), description = "General internal error") })
	@Operation(summary = "Remove user from realm")
	public Response deleteUser(@Context HttpServletRequest request, @PathParam("name") String name) {
		// Delete takes no body, so the path name alone identifies the user and there is nothing to
		// compare it against.
		BEExecuter executer = new SecurityDeleteUserExecuter(name);
		BERequest req = createRequest(request, "securityDeleteUser", defaultPermissions);
		return proccessRequest(executer, req);
	}

}
