/*
 * Exposes JAX-RS endpoints under collection-policies to list, read, save and delete collection
 * policies and to start a collection or maintenance run for one policy. Every method builds a new
 * executer, sets its input, names the permissions, builds a BERequest through the inherited
 * createRequest and returns the result of proccessRequest. The list and delete endpoints pass
 * logCollectionSettings, addLog and metadata; the others pass only logCollectionSettings.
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
import jakarta.ws.rs.core.MediaType;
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
public class CollectionPoliciesResource extends ZalmeRioRestResource
{
	/**
	 * Base model name for the view lookup; the list endpoint appends Detailed to it when the
	 * detailed flag is set.
	 */
	public static final String CONF_MODEL_NAME = "CollectionPolicies";

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getCollectionPolicies(@Context HttpServletRequest request, @QueryParam("viewType") String viewType,
			@QueryParam("filterType") String filterType, @QueryParam("selectorType") String selectorType, @QueryParam("detailed") boolean detailed)
	{
		// An absent viewType defaults to the string form of ViewType.Table; an empty string is
		// kept as is.
		if (viewType == null)
		{
			viewType = ViewType.Table.toString();
		}

		CollectionPoliciesViewBEExecuter executer = new CollectionPoliciesViewBEExecuter();
		// With detailed=true the view is looked up under CollectionPoliciesDetailed, otherwise
		// under CollectionPolicies; an absent detailed parameter binds to false because it is a
		// primitive boolean.
		executer.setViewBuilder(getViewRepresentation(viewType, CONF_MODEL_NAME + (detailed ? "Detailed" : "")));
		executer.setDetailed(detailed);
		// The audit flag follows detailed, so only detailed listings set the audit event flag.
		executer.setAuditEvent(detailed);
		// filterType and selectorType go to the executer unchanged and are null when not supplied.
		executer.setFilterType(filterType);
		executer.setSelectorType(selectorType);

		List<String> permissions = new ArrayList<String>();
		permissions.add("logCollectionSettings");
		permissions.add("addLog");
		permissions.add("metadata");
		
		BERequest req = createRequest(request, "collection policies by " + viewType + "view", permissions);
		return proccessRequest(executer, req);
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response saveCollectionPolicy(@Context HttpServletRequest request, CollectionPolicyDetailed collectionPolicyDetailed)
	{
		SaveCollectionPolicyBEExecuter executer = new SaveCollectionPolicyBEExecuter();
		executer.setCollectionPolicyDetailed(collectionPolicyDetailed);
		List<String> permissions = new ArrayList<String>();
		permissions.add("logCollectionSettings");

		// The label embeds the name read from the posted policy, so the body is read here, before
		// the executer runs.
		BERequest req = createRequest(request, "save collection policy (name: " + collectionPolicyDetailed.getName() + ")", permissions);
		return proccessRequest(executer, req);
	}

	@GET
	@Path("select")
	@Produces(MediaType.APPLICATION_JSON)
	public Response selectCollectionPolicy(@Context HttpServletRequest request, @QueryParam("id") String id,
 			@QueryParam("duplicate") boolean duplicate)
	{
		SelectCollectionPolicyBEExecuter executer = new SelectCollectionPolicyBEExecuter();
		executer.setId(id);
		// An absent duplicate binds to false; the id is passed as given, null included.
		executer.setDuplicate(duplicate);
		List<String> permissions = new ArrayList<String>();
		permissions.add("logCollectionSettings");

		BERequest req = createRequest(request, "GET select collection policy id: " + id, permissions);
		return proccessRequest(executer, req);

	}

	@POST
	@Path("delete")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteCollections(@Context HttpServletRequest request, ModelMultiSelection ids)
	{
		DeleteCollectionPoliciesBEExecuter executer = new DeleteCollectionPoliciesBEExecuter();
		// Only the id list is passed on, not the ModelMultiSelection wrapper.
		executer.setIds(ids.getIds());
		List<String> permissions = new ArrayList<String>();
		permissions.add("logCollectionSettings");
		permissions.add("addLog");
		permissions.add("metadata");
		
		BERequest req = createRequest(request, "remove collection policies", permissions);
		return proccessRequest(executer, req);
	}

	@GET
	@Path("run-collection")
	@Produces(MediaType.APPLICATION_JSON)
	public Response runCollection(@Context HttpServletRequest request, @QueryParam("id") String id)
	{
		RunCollectionBEExecuter executer = new RunCollectionBEExecuter();
		// Run collection and run maintenance take the same single id query parameter and differ
		// only in the executer used and the label.
		executer.setCollectionPolicyId(id);
		List<String> permissions = new ArrayList<String>();
		permissions.add("logCollectionSettings");
		
		BERequest req = createRequest(request, "run collection policies", permissions);
		return proccessRequest(executer, req);
	}

	@GET
	@Path("run-maintenance")
	@Produces(MediaType.APPLICATION_JSON)
	public Response runMaintenance(@Context HttpServletRequest request, @QueryParam("id") String id)
	{
		RunMaintenanceBEExecuter executer = new RunMaintenanceBEExecuter();
		executer.setCollectionPolicyId(id);
		List<String> permissions = new ArrayList<String>();
		permissions.add("logCollectionSettings");
		
		BERequest req = createRequest(request, "run maintenance policies", permissions);
		return proccessRequest(executer, req);
	}
}
