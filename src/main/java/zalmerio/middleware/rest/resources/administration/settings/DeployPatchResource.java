/*
 * Handles patch deployment over REST under general/deploy-patch. A patch file is uploaded,
 * deployed either to cluster and remote nodes or to the current node, and its status queried, each
 * step through its own executer. Every endpoint names the about permission and builds one executer
 * per call. Executers that need the raw servlet request receive it either through the constructor
 * or through a setter, and results come back from the inherited proccessRequest unchanged.
 */
package zalmerio.middleware.rest.resources.administration.settings;

import jakarta.servlet.http.HttpServletRequest;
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

import org.apache.log4j.Logger;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.administration.about.executers.CheckPatchStatusBEExecuter;
import zalmerio.middleware.bl.manager.administration.about.executers.DeployPatchBEExecuter;
import zalmerio.middleware.bl.manager.administration.about.executers.DeployPatchToCurrentBEExecuter;
import zalmerio.middleware.bl.manager.administration.about.executers.UploadPatchBEExecuter;
import zalmerio.middleware.bl.manager.administration.about.pojo.DeployPatchData;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("general/deploy-patch")
public class DeployPatchResource extends ZalmeRioRestResource {
	
	private final static Logger log = Logger.getLogger(DeployPatchResource.class);
	
	@POST
	@Path("upload")
	@Produces(MediaType.APPLICATION_JSON)
	public Response uploadDBDriver(@Context   HttpServletRequest request,@QueryParam("fileName") String fileName) {
		// The method declares no body parameter; the executer receives the fileName query
		// parameter, the servlet request itself and the category patch.
		UploadPatchBEExecuter exe = new UploadPatchBEExecuter(fileName,request,"patch");
		List<String> permissions=new ArrayList<>();
		permissions.add("about");
		BERequest req=createRequest(request,  "upload patch file", permissions);
		return proccessRequest(exe, req);
	}
	
	@POST
	@Path("deploy")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deployPatch(@Context HttpServletRequest request, DeployPatchData patchData) {

		List<String> permissions = new ArrayList<>();
		permissions.add("about");

		DeployPatchBEExecuter deployExecuter = new DeployPatchBEExecuter();
		// Each DeployPatchData field is copied onto the executer: the file name, the cluster and
		// remote nodes, and the number of remote publishing threads.
		deployExecuter.setPatchFile(patchData.getFileName());
		deployExecuter.setClusterNodes(patchData.getClusterNodes());
		deployExecuter.setRemoteNodes(patchData.getRemoteNodes());
		deployExecuter.setNumberOfRemotePublishingThreads(patchData.getNumberOfRemotePublishingThreads());
		// The servlet request is attached as well, so the executer has it alongside the copied
		// patch settings.
		deployExecuter.setRequest(request);
		
		BERequest req = createRequest(request, "deploy patch file", permissions);
		return proccessRequest(deployExecuter, req);
	}
	
	@GET
	@Path("to-current-node")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deployPatchToCurrentNode(@Context HttpServletRequest request) {

		// Here and in the status endpoint the request goes in through the constructor instead of a
		// setter.
		DeployPatchToCurrentBEExecuter executer = new DeployPatchToCurrentBEExecuter(request);
		List<String> permissions = new ArrayList<>();
		permissions.add("about");
		
		BERequest req = createRequest(request, "deploy patch to current node", permissions);

		return proccessRequest(executer, req);
	}
	
	@GET
	@Path("status")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deployPatchStatus(@Context HttpServletRequest request) {

		CheckPatchStatusBEExecuter executer = new CheckPatchStatusBEExecuter(request);
		List<String> permissions = new ArrayList<>();
		permissions.add("about");
		
		BERequest req = createRequest(request, "get deploy patch status", permissions);

		return proccessRequest(executer, req);
	}
}
