/*
 * Exposes REST endpoints under apptags for listing, reading, saving, editing and deleting app
 * tags, and for linking them to other objects. Most handlers follow the same steps. They build a
 * business executer for the operation, give it the request data, and wrap the servlet request into
 * a BERequest with a text label and the single permission metadata. They then return whatever
 * proccessRequest yields. The connect and disconnect handlers pass no permission list. The
 * forwarder variants reuse connect and disconnect with a fixed object type.
 */
package zalmerio.middleware.rest.resources.administration;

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
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.middleware.bl.commons.ModelMultiSelection;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.administration.apptags.executers.AppTagsBEExecuter;
import zalmerio.middleware.bl.manager.administration.apptags.executers.AppTagsDeleteBEExecuter;
import zalmerio.middleware.bl.manager.administration.apptags.executers.AppTagsEditBEExecuter;
import zalmerio.middleware.bl.manager.administration.apptags.executers.AppTagsSaveBEExecuter;
import zalmerio.middleware.bl.manager.administration.apptags.executers.AppTagsViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.apptags.executers.ConnectAppTagsBEExecuter;
import zalmerio.middleware.bl.manager.administration.apptags.executers.DisconnectAppTagsBEExecuter;
import zalmerio.middleware.bl.manager.administration.apptags.pojo.AppTagMetaData;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("apptags")
public class AppTagsResource extends ZalmeRioRestResource {

	private final static Logger log = Logger.getLogger(AppTagsResource.class);

	/**
	 * Model name passed with the view type to getViewRepresentation to obtain the view builder for
	 * list views.
	 */
	public final static String CONF_MODEL_NAME = "AppTags";
	/**
	 * Object type that the forwarder endpoints hand to connect and disconnect.
	 */
	public final static String EXTENDED_DATA_FORWARDER_TYPE = "ExtendedDataForwarder";
	public final static String VERIFIER_TYPE = "Verifier";
		
	/**
	 * Lists app tags through the view builder chosen by viewType and passes filterId to the
	 * executer.
	 */
	@GET
	@Consumes("application/json")
	@Produces("application/json")
	public Response getAppTags(@Context HttpServletRequest request, @QueryParam("viewType") String viewType,
			@QueryParam("filterType") String filterType, @QueryParam("selectorType") String selectorType,
			@QueryParam("filterId") String filterId) {

		// A missing viewType falls back to table, so a plain GET on apptags gets the label
		// appTagsByView-table.
		if (viewType == null)
			viewType = "table";

		AppTagsViewBEExecuter executer = new AppTagsViewBEExecuter();
		executer.setViewBuilder(getViewRepresentation(viewType, CONF_MODEL_NAME));
		executer.setFilterId(filterId); 
			
		
		List<String> permissions = new ArrayList<String>();
		permissions.add("metadata");
		BERequest req = createRequest(request, "appTagsByView-" + viewType,permissions);
		return proccessRequest(executer, req);
	}
	
	
	
	/**
	 * Fetches one app tag by appTagId; a missing id reaches the executer as null and the label
	 * reads appTagsById-null.
	 */
	@GET
	@Path("/select")
	@Produces("application/json")
	public Response getAppTag(@Context HttpServletRequest request,@QueryParam("appTagId") String appTagId ) {
		
		AppTagsBEExecuter executer = new AppTagsBEExecuter();
		executer.setAppTagId(appTagId);
		
		List<String> permissions = new ArrayList<String>();
		permissions.add("metadata");
		BERequest req = createRequest(request, "appTagsById-" + appTagId,permissions);
        
		
		
		return proccessRequest(executer, req);
	}
	
	
	

	/**
	 * PUT on the collection root saves a new app tag taken from the JSON body.
	 */
	@PUT
	@Consumes("application/json")
	@Produces("application/json")
	public Response add(@Context HttpServletRequest request, AppTagMetaData appTag) {

		AppTagsSaveBEExecuter executer = new AppTagsSaveBEExecuter();
		executer.setAppTag(appTag);
		
		List<String> permissions = new ArrayList<String>();
		permissions.add("metadata");
		// A null body still gets a label, which then ends in appTagsSave- with nothing after it.
		BERequest req = createRequest(request, "appTagsSave-" + (appTag!=null ? appTag.getId() : ""),permissions);
		return proccessRequest(executer, req);
	}

	/**
	 * Deletes one tag named by the appTagId query parameter; this shares the delete path with the
	 * POST handler below, and the HTTP method decides which one runs.
	 */
	@DELETE
	@Path("/delete")
	@Produces("application/json")
	@Consumes("application/json")
	public Response delete(@Context HttpServletRequest request, @QueryParam("appTagId") String appTagId) {
		
		AppTagsDeleteBEExecuter executer = new AppTagsDeleteBEExecuter();
		// Wraps the single id in a one-element array so the same delete executer serves both
		// delete endpoints; a missing id becomes an array holding null.
		String[] id = {appTagId};
		executer.setAppTagIds(id);
		
		List<String> permissions = new ArrayList<String>();
		permissions.add("metadata");
		BERequest req = createRequest(request, "appTagsDelete-" + ( appTagId!=null ?  appTagId : ""),permissions);
		return proccessRequest(executer, req);
	}
	
	
	/**
	 * Deletes the tags whose ids arrive in the JSON body; removeChildren is false when the query
	 * parameter is absent.
	 */
	@POST
	@Path("delete")
	@Produces("application/json")
	public Response deleteMulti(@Context HttpServletRequest request, ModelMultiSelection multiSelection,
			@QueryParam("removeChildren") boolean removeChildren) {

		AppTagsDeleteBEExecuter executer = new AppTagsDeleteBEExecuter();
		executer.setAppTagIds(multiSelection.getIds());
		executer.setRemoveChilds(removeChildren);
		
		List<String> permissions = new ArrayList<String>();
		permissions.add("metadata");
		BERequest req = createRequest(request, "appTagsDelete",permissions);
		return proccessRequest(executer, req);
	}

	
	
	
	/**
	 * PUT on /edit updates an existing app tag from the body, while PUT on the root saves a new
	 * one.
	 */
	@PUT
	@Path("/edit")
	@Produces("application/json")
	@Consumes("application/json")
	public Response edit(@Context HttpServletRequest request, AppTagMetaData appTag) {
		
		AppTagsEditBEExecuter executer = new AppTagsEditBEExecuter();
		executer.setAppTag(appTag);
		
		List<String> permissions = new ArrayList<String>();
		permissions.add("metadata");
		BERequest req = createRequest(request, "appTagsEdit-" + (appTag != null ? appTag.getId() : ""),permissions);
		return proccessRequest(executer, req);
	}
	
	
	/**
	 * viewType is bound from the {viewType} path segment.
	 */
	@GET
	@Path("/view/{viewType}")
	@Produces("application/json")
	public Response getAppTags0(@Context HttpServletRequest request, @PathParam("viewType") String viewType) {
		
		// Unlike getAppTags, there is no fallback here because the path segment always supplies a
		// non-empty viewType, and no filter id is set.
		AppTagsViewBEExecuter executer = new AppTagsViewBEExecuter();
		executer.setViewBuilder(getViewRepresentation(viewType, CONF_MODEL_NAME));
		
		List<String> permissions = new ArrayList<String>();
		permissions.add("metadata");
		BERequest req = createRequest(request, "appTagsByView-" + viewType,permissions);
        
		
		
		return proccessRequest(executer, req);
	}
	
	
	
	/**
	 * Links objId to the tag apptagId, with type naming the kind of object; query parameters that
	 * are not sent arrive as null.
	 */
	@POST
	@Path("/connect")
	@Produces("application/json")
	public Response connect(@Context HttpServletRequest request,@QueryParam("type") String type, @QueryParam("appTagId") String apptagId, @QueryParam("objId") String objId) {
		
		ConnectAppTagsBEExecuter executer = new ConnectAppTagsBEExecuter(apptagId,objId,type);
		// The label has no separator, so tag id 7 gives connect obj to apptag7.
		BERequest req = createRequest(request, "connect obj to apptag" + apptagId, null);
		return proccessRequest(executer, req);
	}
	
	
	@POST
	@Path("/disconnect")
	@Produces("application/json")
	public Response disconnect(@Context HttpServletRequest request,@QueryParam("type") String type, @QueryParam("appTagId") String apptagId, @QueryParam("objId") String objId) {
		
		DisconnectAppTagsBEExecuter executer = new DisconnectAppTagsBEExecuter(apptagId,objId,type);
		BERequest req = createRequest(request, "disconnect obj to apptag" + apptagId, null);
		return proccessRequest(executer, req);
	}
	
	
	/**
	 * Connects a forwarder to a tag by calling connect with the ExtendedDataForwarder type and
	 * forwarderId as the object id.
	 */
	@POST
	@Path("/connect-apptag-forwarder")
	@Produces("application/json")
	public Response connectAppTagToForwarder(@Context HttpServletRequest request, @QueryParam("appTagId") String apptagId,@QueryParam("forwarderId") String forwarderId) {
		return connect(request,EXTENDED_DATA_FORWARDER_TYPE,apptagId, forwarderId);
	}
	
	
	/**
	 * Mirror of the forwarder connect endpoint, going through disconnect with the same fixed type.
	 */
	@POST
	@Path("/disconnect-apptag-forwarder")
	@Produces("application/json")
	public Response disconnectAppTagToForwarder(@Context HttpServletRequest request, @QueryParam("appTagId") String apptagId,@QueryParam("forwarderId") String forwarderId) {
		return disconnect(request,EXTENDED_DATA_FORWARDER_TYPE,apptagId, forwarderId);
	}
		
	

	
	

}
