/*
 * Exposes REST endpoints under collection-policies to list, save, read, delete and run collection
 * policies, and to run their maintenance. Every handler builds a business executer and copies
 * query parameters or the JSON body into it. It then wraps the servlet request in a BERequest
 * carrying a text label and a permission list, and returns the result of proccessRequest. Listing
 * and deleting pass logCollectionSettings, addLog and metadata, while saving, selecting and both
 * run handlers pass logCollectionSettings alone.
 */
package zalmerio.middleware.rest.resources.administration;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.ModelMultiSelection;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.executers.CollectionPoliciesViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.executers.DeleteCollectionPoliciesBEExecuter;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.executers.RunCollectionBEExecuter;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.executers.RunMaintenanceBEExecuter;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.executers.SaveCollectionPolicyBEExecuter;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.executers.SelectCollectionPolicyBEExecuter;
import zalmerio.middleware.bl.manager.administration.CollectionPolicies.pojo.CollectionPolicyDetailed;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("collection-policies")
public class CollectionPoliciesResource extends ZalmeRioRestResource {

	/**
	 * Base model name for view lookup; the list handler appends Detailed to it when a detailed
	 * list is asked for.
	 */
	public final static String CONF_MODEL_NAME = "CollectionPolicies";
	
	/**
	 * Lists policies; detailed is false when absent, and filterType and selectorType go to the
	 * executer unchanged, null included.
	 */
	@GET
	@Produces("application/json")
	public Response getCollectionPolicies(@Context HttpServletRequest request,
			@QueryParam("viewType") String viewType,
			@QueryParam("filterType") String filterType,
			@QueryParam("selectorType") String selectorType,
			@QueryParam("detailed") boolean detailed) {
		
		
		// A missing viewType falls back to the string form of the Table view type.
		if (viewType==null)
			viewType=ViewType.Table.toString();
		
		CollectionPoliciesViewBEExecuter executer = new CollectionPoliciesViewBEExecuter();
		// With detailed=true the view model becomes CollectionPoliciesDetailed; otherwise it stays
		// CollectionPolicies.
		executer.setViewBuilder(getViewRepresentation(viewType, CONF_MODEL_NAME+(detailed?"Detailed":"")));
		executer.setDetailed(detailed);
		// The same detailed flag also sets the executer's audit-event flag, so both always match.
		executer.setAuditEvent(detailed);
		executer.setFilterType(filterType);
		executer.setSelectorType(selectorType);
		
		List<String> permissions =new ArrayList<String>();
		permissions.add("logCollectionSettings");
		permissions.add("addLog");
		permissions.add("metadata");
		
		// There is no space before view in the label, so viewType grid gives collection policies
		// by gridview.
		BERequest req = createRequest(request, "collection policies by "+viewType+"view",permissions);
		return proccessRequest(executer, req);


	}
	
	
	
	
	/**
	 * POST on the root saves a policy taken from the JSON body.
	 */
	@POST
	@Consumes("application/json")
	@Produces("application/json")
	public Response saveCollectionPolicy(@Context HttpServletRequest request,
			 CollectionPolicyDetailed collectionPolicyDetailed) {
		
		SaveCollectionPolicyBEExecuter executer = new SaveCollectionPolicyBEExecuter();
		executer.setCollectionPolicyDetailed(collectionPolicyDetailed);
		
		List<String> permissions =new ArrayList<String>();
		permissions.add("logCollectionSettings");
		// The body must be present, because its name is read here for the label before the
		// executer runs.
		BERequest req = createRequest(request, "save collection policy (name: "+collectionPolicyDetailed.getName()+")",permissions);
		return proccessRequest(executer, req);
	}
	
	
	/**
	 * Reads one policy by id; the duplicate flag, false when absent, is handed to the executer as
	 * is.
	 */
	@GET
	@Path("select")
	@Produces("application/json")
	public Response selectCollectionPolicy(@Context HttpServletRequest request,@QueryParam("id") String id,@QueryParam("duplicate") boolean duplicate) {
		
		SelectCollectionPolicyBEExecuter executer = new SelectCollectionPolicyBEExecuter();
		executer.setId(id);
		executer.setDuplicate(duplicate);
		
		List<String> permissions =new ArrayList<String>();
		permissions.add("logCollectionSettings");
		BERequest req = createRequest(request, "GET select collection policy id: "+id,permissions);
		return proccessRequest(executer, req);
	}
	
	
	
	/**
	 * Deletes the policies whose ids arrive in the body's ids field, and needs the same three
	 * permissions as listing.
	 */
	@POST
	@Path("delete")
	@Consumes("application/json")
	@Produces("application/json")
	public Response deleteCollections(@Context HttpServletRequest request,
			 ModelMultiSelection ids) {
		
		DeleteCollectionPoliciesBEExecuter executer = new DeleteCollectionPoliciesBEExecuter();
		
		// The ids are taken from the body before any check, so the body must be present.
		executer.setIds(ids.getIds());
		
		List<String> permissions =new ArrayList<String>();
		permissions.add("logCollectionSettings");
		permissions.add("addLog");
		permissions.add("metadata");
		
		BERequest req = createRequest(request, "remove collection policies",permissions);
		return proccessRequest(executer, req);
	}
	
	/**
	 * Starts collection for the policy named by id through a GET request; the id goes to the
	 * executer as the collection policy id.
	 */
	@GET
	@Path("run-collection")
	@Produces("application/json")
	public Response runCollection(@Context HttpServletRequest request,
			 @QueryParam("id") String id) {
		RunCollectionBEExecuter executer = new RunCollectionBEExecuter();
		
		executer.setCollectionPolicyId(id);
		
		List<String> permissions =new ArrayList<String>();
		permissions.add("logCollectionSettings");
		
		BERequest req = createRequest(request, "run collection policies",permissions);
		return proccessRequest(executer, req);
	}
	
	
	/**
	 * Same shape as run-collection but with the maintenance executer; both pass
	 * logCollectionSettings alone and differ only in executer and label.
	 */
	@GET
	@Path("run-maintenance")
	@Produces("application/json")
	public Response runMaintenance(@Context HttpServletRequest request,
			@QueryParam("id") String id) {
		RunMaintenanceBEExecuter executer = new RunMaintenanceBEExecuter();
		
		executer.setCollectionPolicyId(id);
		
		List<String> permissions =new ArrayList<String>();
		permissions.add("logCollectionSettings");
		
		BERequest req = createRequest(request, "run maintenance policies",permissions);
		return proccessRequest(executer, req);
	}
	
	
}
