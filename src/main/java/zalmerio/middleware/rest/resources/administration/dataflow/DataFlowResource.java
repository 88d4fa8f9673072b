/*
 * Exposes data-flow administration over REST: each method builds one business executer, fills it
 * from query parameters or the JSON body, and hands it to the inherited createRequest and
 * proccessRequest along with a permission list and a description, returning the Response it gets
 * back. Reads and updates of a single flow are keyed by the flowType and flowId query parameters,
 * and both name the addLog permission. The component-type and flow-id listings pass an empty
 * permission list instead. No state is kept between calls; a new executer is made for each
 * request.
 */
package zalmerio.middleware.rest.resources.administration.dataflow;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.administration.dataflow.executers.DataFlowUpdateBEExecuter;
import zalmerio.middleware.bl.manager.administration.dataflow.executers.DataFlowViewForwarderDataBEExecuter;
import zalmerio.middleware.bl.manager.administration.dataflow.executers.DataFlowsSelectorBEExecuter;
import zalmerio.middleware.bl.manager.administration.dataflow.executers.GetComponentTypesBEExecuter;
import zalmerio.middleware.bl.manager.administration.dataflow.pojo.DataFlowsViewUpdater;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("data-flow")
public class DataFlowResource extends ZalmeRioRestResource {
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDataFlows(@Context HttpServletRequest request,@QueryParam("flowType")String flowType,@QueryParam("flowId")String flowId){
		
		DataFlowViewForwarderDataBEExecuter executer=new DataFlowViewForwarderDataBEExecuter();
		// Absent query parameters arrive as null and are passed on unchanged; the same pair of
		// parameters identifies the flow in update-data-flows.
		executer.setObjectType(flowType);
		executer.setObjectId(flowId);	
		List<String> permissions=new ArrayList<>();
		permissions.add("addLog");
		BERequest req=createRequest(request, "get-data-flows", permissions);
		return proccessRequest(executer, req);
	}
	
	@GET
	@Path("log-view")
	@Produces(MediaType.APPLICATION_JSON)
	public Response logView(@Context HttpServletRequest request){
		
		
		
		return Response.ok().build();
	}
	
	@PUT
	@Path("update-data-flows")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateDataFlows(@Context HttpServletRequest request,@QueryParam("flowType")String flowType,@QueryParam("flowId")String flowId,DataFlowsViewUpdater updater){
		DataFlowUpdateBEExecuter executer=new DataFlowUpdateBEExecuter();
		executer.setObjectType(flowType);
		executer.setObjectId(flowId);
		// The JSON body, deserialized into DataFlowsViewUpdater, carries the changes; the executer
		// holds type, id and updater before proccessRequest runs it.
		executer.setUpdater(updater);
		List<String> permissions=new ArrayList<>();
		permissions.add("addLog");
		BERequest req=createRequest(request, "update-data-flows", permissions);
		return proccessRequest(executer, req);
	}
	
	@GET
	@Path("component-types")
	@Produces(MediaType.APPLICATION_JSON)
	public Response componentsTypes(@Context HttpServletRequest request){
		GetComponentTypesBEExecuter executer = new GetComponentTypesBEExecuter();
		List<String> permissions=new ArrayList<>();
		BERequest req=createRequest(request, "Get Component Types", permissions);
		return proccessRequest(executer, req);
	}
	
	@POST
	@Path("flowIds")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDataFlowIds(@Context HttpServletRequest request,@QueryParam("viewType") String viewType){
		// A missing viewType falls back to table, so a bare POST to flowIds yields the description
		// getting flows in table view.
		if (viewType == null)
			viewType = "table";
		
		DataFlowsSelectorBEExecuter executer = new DataFlowsSelectorBEExecuter(viewType);
		
		List<String> permissions=new ArrayList<>();
		BERequest req=createRequest(request, "getting flows in " + viewType + " view", permissions);
		return proccessRequest(executer, req);
	}
}
