/*
 * Exposes application tag administration over REST under the apptags path, and every endpoint here
 * requires the metadata permission. Each handler builds one backend executer and fills it from
 * query, path or body values. It then wraps the servlet request in a named BERequest and returns
 * what the inherited proccessRequest produces. Listing uses view builders for the AppTags model,
 * while save, edit and delete go to their own executers, with single and multiple deletion sharing
 * one.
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
import jakarta.ws.rs.core.MediaType;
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
import zalmerio.middleware.bl.manager.administration.apptags.pojo.AppTagMetaData;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("apptags")
public class AppTagsResource extends ZalmeRioRestResource {
	private static final Logger log = Logger.getLogger(AppTagsResource.class);

	public static final String CONF_MODEL_NAME = "AppTags";
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAppTags(@Context HttpServletRequest request,@QueryParam("viewType") String viewType,@QueryParam("filterType") String filterType,@QueryParam("filterType") String selectorType,@QueryParam("filterId") String filterId)  {
		// A missing view type defaults to table. Of the filter values, only filterId is handed to
		// the executer.
		if(viewType == null) viewType = "table";
		
		AppTagsViewBEExecuter executer = new AppTagsViewBEExecuter();
		executer.setViewBuilder(getViewRepresentation(viewType, CONF_MODEL_NAME));
		executer.setFilterId(filterId);
		List<String> permissions = new ArrayList<String>();
		permissions.add("metadata");
		BERequest req = createRequest(request,"appTagsByView-"+viewType,permissions);
		return proccessRequest(executer,req);		
	}
	
	@GET
	@Path("/select")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAppTag(@Context HttpServletRequest request,@QueryParam("appTagId") String appTagId){
		AppTagsBEExecuter executer = new AppTagsBEExecuter();
		executer.setAppTagId(appTagId);
		List<String> permissions = new ArrayList<String>();
		permissions.add("metadata");
		// The request name embeds the ID, so a missing appTagId gives appTagsById-null.
		BERequest req = createRequest(request,"appTagsById-"+appTagId,permissions);
		return proccessRequest(executer,req);
	}
    
    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
	@Produces(MediaType.APPLICATION_JSON)
	public Response add(@Context HttpServletRequest request,AppTagMetaData appTag){
    	AppTagsSaveBEExecuter executer = new AppTagsSaveBEExecuter();
    	executer.setAppTag(appTag);
		List<String> permissions = new ArrayList<String>();
		permissions.add("metadata");
		// The request name uses the body's ID, or just appTagsSave- when the body is null. A null
		// body is still passed to the executer.
		BERequest req = createRequest(request,"appTagsSave-"+(appTag != null ? appTag.getId() : ""),permissions);
		return proccessRequest(executer,req);
	}
    
    @DELETE
	@Path("/delete")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response delete(@Context HttpServletRequest request,@QueryParam("appTagId") String appTagId){
    	AppTagsDeleteBEExecuter executer = new AppTagsDeleteBEExecuter();
        // The single ID is wrapped in a one-element array so the multi-delete executer can be
        // reused. A missing appTagId yields an array holding null, not an empty array.
        String[] id = new String[]{appTagId};
    	executer.setAppTagIds(id);
		List<String> permissions = new ArrayList<String>();
		permissions.add("metadata");
		BERequest req = createRequest(request,"appTagsDelete-"+(appTagId != null ? appTagId : ""),permissions);
		return proccessRequest(executer,req);
	}
    
	/**
	 * Shares the delete path with the DELETE handler; the HTTP method decides which one runs. IDs
	 * come from the body, and removeChildren defaults to false when absent.
	 */
	@POST
	@Path("delete")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteMulti(@Context HttpServletRequest request,ModelMultiSelection multiSelection,@QueryParam("removeChildren") boolean removeChildren){
		AppTagsDeleteBEExecuter executer = new AppTagsDeleteBEExecuter();
		executer.setAppTagIds(multiSelection.getIds());
		executer.setRemoveChilds(removeChildren);
		List<String> permissions = new ArrayList<String>();
		permissions.add("metadata");
		BERequest req = createRequest(request,"appTagsDelete",permissions);
		return proccessRequest(executer,req);
	}
    
    @PUT
    @Path("/edit")
	@Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
	public Response edit(@Context HttpServletRequest request,AppTagMetaData appTag){
    	AppTagsEditBEExecuter executer = new AppTagsEditBEExecuter();
    	executer.setAppTag(appTag);
		List<String> permissions = new ArrayList<String>();
		permissions.add("metadata");
		// Same naming rule as save: the body's ID, or appTagsEdit- alone for a null body.
		BERequest req = createRequest(request,"appTagsEdit-"+(appTag != null ? appTag.getId() : ""),permissions);
		return proccessRequest(executer,req);
	}
    
	@GET
	@Path("/view/{viewType}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAppTags0(@Context HttpServletRequest request,@PathParam("viewType") String viewType){
		// The view type comes from the path, so no default is applied, and no filter is set on the
		// executer.
		AppTagsViewBEExecuter executer = new AppTagsViewBEExecuter();
		executer.setViewBuilder(getViewRepresentation(viewType, CONF_MODEL_NAME));
		List<String> permissions = new ArrayList<String>();
		permissions.add("metadata");
		BERequest req = createRequest(request,"appTagsByView-"+viewType,permissions);
		return proccessRequest(executer,req);		
	}

}
