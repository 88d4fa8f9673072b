/*
 * Exposes JAX-RS endpoints under data-forwarders to list, read, save, delete and change the state
 * of data forwarders. Each method creates a fresh executer, loads it with the request input, and
 * builds a BERequest through the inherited createRequest with the single permission addLog. It
 * then returns what proccessRequest produces. The two overloads named deleteCollections are bound
 * to different paths, delete and set-state, and are told apart by their parameter types.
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
import zalmerio.middleware.bl.manager.administration.dataForwarders.executers.ChangeStateDataForwarderBEExecuter;
import zalmerio.middleware.bl.manager.administration.dataForwarders.executers.DataForwardersViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.dataForwarders.executers.DeleteDataForwarderBEExecuter;
import zalmerio.middleware.bl.manager.administration.dataForwarders.executers.GetDataForwarderBEExecuter;
import zalmerio.middleware.bl.manager.administration.dataForwarders.executers.SaveDataForwarderBEExecuter;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.ChangeStateInput;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.DataForwardingModel;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("data-forwarders")
public class DataForwardersResource extends ZalmeRioRestResource
{
	/**
	 * Base model name for the view lookup; Detailed is appended for detailed listings.
	 */
	public static final String CONF_MODEL_NAME = "DataForwarders";

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDataForwarders(@Context HttpServletRequest request, @QueryParam("viewType") String viewType,
			@QueryParam("filterType") String filterType, @QueryParam("selectorType") String selectorType, @QueryParam("detailed") boolean detailed)
	{
		if (viewType == null)
		{
			viewType = ViewType.Table.toString();
		}

		DataForwardersViewBEExecuter executer = new DataForwardersViewBEExecuter();
		// detailed=true selects the DataForwardersDetailed view and also sets the audit event
		// flag; an absent detailed parameter binds to false.
		executer.setViewBuilder(getViewRepresentation(viewType, CONF_MODEL_NAME + (detailed ? "Detailed" : "")));
		executer.setDetailed(detailed);
		executer.setAuditEvent(detailed);
		executer.setFilterType(filterType);
		executer.setSelectorType(selectorType);

		List<String> permissions = new ArrayList<String>();
		permissions.add("addLog");

		BERequest req = createRequest(request, "get all data forwarders  by " + viewType + "view", permissions);

		return proccessRequest(executer, req);
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response saveDataForwarder(@Context HttpServletRequest request, DataForwardingModel dataForwardingModel)
	{
		SaveDataForwarderBEExecuter executer = new SaveDataForwarderBEExecuter();
		executer.setDataForwardingModel(dataForwardingModel);
		List<String> permissions = new ArrayList<String>();
		permissions.add("addLog");

		// The label embeds the forwarder name read from the posted model.
		BERequest req = createRequest(request, "save data forwared  (name: " + dataForwardingModel.getName() + ")", permissions);
		return proccessRequest(executer, req);
	}

	@GET
	@Path("select")
	@Produces(MediaType.APPLICATION_JSON)
	public Response selectDataForwarder(@Context HttpServletRequest request, @QueryParam("forwarderId") String id,
			@QueryParam("duplicate") boolean duplicate)
	{
		// The id arrives in the forwarderId query parameter; duplicate defaults to false when
		// absent.
		GetDataForwarderBEExecuter executer = new GetDataForwarderBEExecuter();
		executer.setDataForwarderId(id);
		executer.setDuplicate(duplicate);
	
		List<String> permissions = new ArrayList<String>();
		permissions.add("addLog");

		BERequest req = createRequest(request, "GET select data forwarder id: " + id, permissions);
		return proccessRequest(executer, req);

	}

	@POST
	@Path("delete")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteCollections(@Context HttpServletRequest request, ModelMultiSelection ids)
	{
		DeleteDataForwarderBEExecuter executer = new DeleteDataForwarderBEExecuter();
		// Only the id list from the ModelMultiSelection is passed to the delete executer.
		executer.setIds(ids.getIds());
		List<String> permissions = new ArrayList<String>();
		permissions.add("addLog");
		BERequest req = createRequest(request, "remove Data forwader", permissions);
		return proccessRequest(executer, req);
	}

	@POST
	@Path("set-state")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteCollections(@Context HttpServletRequest request, ChangeStateInput input )
	{
		// Unlike the other executers here, this one receives its ChangeStateInput through the
		// constructor rather than a setter.
		ChangeStateDataForwarderBEExecuter executer = new ChangeStateDataForwarderBEExecuter(input);
		List<String> permissions = new ArrayList<String>();
		permissions.add("addLog");
		BERequest req = createRequest(request, "change state in forwaders", permissions);
		return proccessRequest(executer, req);
	}
}
