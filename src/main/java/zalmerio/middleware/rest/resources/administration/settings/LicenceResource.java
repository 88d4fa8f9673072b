/*
 * Reads and installs the product license. GET returns license data. A license can be installed in
 * two ways: uploading a file, which runs an upload executer and then a set-license executer in
 * sequence, or posting the license as plain text to a single set-license executer. All three
 * endpoints list the general and license permissions.
 */
package zalmerio.middleware.rest.resources.administration.settings;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.administration.comps.fileupload.executers.FileUploadBEExecuter;
import zalmerio.middleware.bl.manager.administration.settings.executors.LicenseBEExecuter;
import zalmerio.middleware.bl.manager.administration.settings.executors.SetLicenseBEExecuter;
import zalmerio.middleware.common.ZalmeRioResponse;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("general/license")
public class LicenceResource extends ZalmeRioRestResource {
	
	private final static Logger log = Logger.getLogger(LicenceResource.class);

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response license(@Context HttpServletRequest request){
		LicenseBEExecuter executer=new LicenseBEExecuter();
		List<String> permissions=new ArrayList<>();
		permissions.add("general");
		permissions.add("license");
		BERequest req=createRequest(request, "license data", permissions);
		return proccessRequest(executer, req);
	}
	
	@POST
	@Path("file")
	@Produces(MediaType.APPLICATION_JSON)
	public Response setLicense(@Context HttpServletRequest request ){
		// The upload executer is given the fixed name license.lic and the category license,
		// whatever the client's own file was called.
		FileUploadBEExecuter executer=new FileUploadBEExecuter("license.lic",request,"license");
		List<String> permissions=new ArrayList<>();
		permissions.add("general");
		permissions.add("license");
		log.debug("Set license with file");
		BERequest req=createRequest(request, "license data", permissions);
		Response response= proccessRequest(executer, req);
		SetLicenseBEExecuter licenseExecuter=new   SetLicenseBEExecuter();
		
		// the upload response carries the stored license file
		licenseExecuter.setLicenseFile((File)(((ZalmeRioResponse)response.getEntity()).getResponse()));
		// A fresh BERequest is built for the second executer, and the upload response is replaced,
		// so the client receives only the outcome of setting the license.
		req=createRequest(request, "license data", permissions);
		response=proccessRequest(licenseExecuter, req);
		return response;
	}
	
	@POST
	@Path("text")
	@Consumes({MediaType.TEXT_PLAIN})
	@Produces(MediaType.APPLICATION_JSON)
	public Response setLicenseText(@Context HttpServletRequest request,String license){
		// The whole text/plain body is bound to license as one string and set on the executer
		// without any parsing here.
		SetLicenseBEExecuter licenseExecuter=new   SetLicenseBEExecuter();
		licenseExecuter.setLicenseText(license);
		
		List<String> permissions=new ArrayList<>();
		permissions.add("general");
		permissions.add("license");
		
		log.debug("Set license by text");
		
		BERequest req=createRequest(request, "license data", permissions);
		return proccessRequest(licenseExecuter, req);
	}
	
}
