/*
 * Exposes export operations under /export: checking that an export is allowed, and exporting to
 * CSV, JavaScript chart, HTML, PDF and events. Every endpoint follows one pattern. It builds a
 * dedicated executer from the servlet request and the query values or request body, then attaches
 * a one-item permission list holding exportLog and a label to a BERequest. It returns what the
 * base class's proccessRequest produces. Because of @Secured, AuthenticationFilter runs before
 * each call, and no endpoint declares a consumed media type.
 */
package zalmerio.middleware.rest.resources.general;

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

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.manager.export.executers.ExportEventsBEExecuter;
import zalmerio.middleware.bl.manager.export.executers.ExportJSChartBEExecuter;
import zalmerio.middleware.bl.manager.export.executers.ExportToCsvBEExecuter;
import zalmerio.middleware.bl.manager.export.executers.ExportToPdfBEExecuter;
import zalmerio.middleware.bl.manager.export.executers.ExportToPdfDataBEExecuter;
import zalmerio.middleware.bl.manager.export.executers.GenerateHtmlBEExecuter;
import zalmerio.middleware.bl.manager.export.executers.GeneratePdfBEExecuter;
import zalmerio.middleware.bl.manager.export.executers.GeneratePdfFromHtmlBEExecuter;
import zalmerio.middleware.bl.manager.export.executers.ValidateExportBEExecuter;
import zalmerio.middleware.bl.manager.export.pojos.ExportEventsParams;
import zalmerio.middleware.bl.manager.export.pojos.ExportJSChartParams;
import zalmerio.middleware.bl.manager.export.pojos.ExportToPdfParams;
import zalmerio.middleware.bl.manager.export.pojos.GenerateHtmlParams;
import zalmerio.middleware.bl.manager.export.pojos.GenerateHtmlResponse;
import zalmerio.middleware.common.ZalmeRioRestResource;
import zalmerio.middleware.rest.resources.filters.Secured;

@Secured
@Path("/export")
public class ExportResource extends ZalmeRioRestResource {
		
	/**
	 * GET /export/validate passes the export type and flag to the validation executer. validate is
	 * a Boolean object, so it is null when the parameter is absent. The label is built from type,
	 * so type csv gives "validate export to csv".
	 */
	@GET
	@Path("/validate")
	@Produces(MediaType.APPLICATION_JSON)
	public Response validateExport(@Context HttpServletRequest request, @QueryParam("type")String type, @QueryParam("validate")Boolean validate, @QueryParam("searchId") String searchId) {
		
		ValidateExportBEExecuter executer = new ValidateExportBEExecuter(request, type, validate);					
		
		List<String> permissions = new ArrayList<String>();
		permissions.add("exportLog");			
		
		BERequest req = createRequest(request, "validate export to " + type, permissions);
		
		return proccessRequest(executer, req);
		
			
	}
	
	/**
	 * GET /export/csv hands the search identifier to the CSV executer; searchId is null when the
	 * parameter is omitted.
	 */
	@GET
	@Path("/csv")
	@Produces(MediaType.APPLICATION_JSON)
	public Response exportForCsv(@Context HttpServletRequest request , @QueryParam("searchId") String searchId) {
		
		ExportToCsvBEExecuter executer = new ExportToCsvBEExecuter(request, searchId);					
		
		List<String> permissions = new ArrayList<String>();
		permissions.add("exportLog");			
		
		BERequest req = createRequest(request, "export csv ", permissions);
		
		return proccessRequest(executer, req);
			
	}
	
	/**
	 * POST /export/js-chart reads its body into ExportJSChartParams through whichever entity
	 * provider matches the request's content type.
	 */
	@POST
	@Path("/js-chart")
	@Produces(MediaType.APPLICATION_JSON)
	public Response exportJSChart(@Context HttpServletRequest request,  ExportJSChartParams exportJSChartParams) {
		
		ExportJSChartBEExecuter executer = new ExportJSChartBEExecuter(request, exportJSChartParams);					
		
		List<String> permissions = new ArrayList<String>();
		permissions.add("exportLog");			
		
		BERequest req = createRequest(request, "export js chart", permissions);
		
		return proccessRequest(executer, req);
			
	}
	
	/**
	 * POST /export/generate-html takes GenerateHtmlParams; generate-pdf-from-html below takes the
	 * same body type but uses a different executer.
	 */
	@POST
	@Path("/generate-html")
	@Produces(MediaType.APPLICATION_JSON)
	public Response generateHtml(@Context HttpServletRequest request,  GenerateHtmlParams generateHtmlParams) {
		
		GenerateHtmlBEExecuter executer = new GenerateHtmlBEExecuter(request, generateHtmlParams);					
		
		List<String> permissions = new ArrayList<String>();
		permissions.add("exportLog");			
		
		BERequest req = createRequest(request, "generate html", permissions);
		
		return proccessRequest(executer, req);
			
	}
	
	/**
	 * POST /export/pdf and /export/pdf-data accept the same ExportToPdfParams body and differ only
	 * in executer and label.
	 */
	@POST
	@Path("/pdf")
	@Produces(MediaType.APPLICATION_JSON)
	public Response exportForPdf(@Context HttpServletRequest request,  ExportToPdfParams exportToPdfParams) {
		
		ExportToPdfBEExecuter executer = new ExportToPdfBEExecuter(request, exportToPdfParams);					
		
		List<String> permissions = new ArrayList<String>();
		permissions.add("exportLog");			
		
		BERequest req = createRequest(request, "export for pdf", permissions);
		
		return proccessRequest(executer, req);
			
	}
	

	/**
	 * Shares the body type of /export/pdf but has its own executer and the label "export for pdf
	 * data".
	 */
	@POST
	@Path("/pdf-data")
	@Produces(MediaType.APPLICATION_JSON)
	public Response exportForPdfData(@Context HttpServletRequest request,  ExportToPdfParams exportToPdfParams) {
		
		ExportToPdfDataBEExecuter executer = new ExportToPdfDataBEExecuter(request, exportToPdfParams);					
		
		List<String> permissions = new ArrayList<String>();
		permissions.add("exportLog");			
		
		BERequest req = createRequest(request, "export for pdf data", permissions);
		
		return proccessRequest(executer, req);
			
	}
	
	
	/**
	 * POST /export/generate-pdf takes a GenerateHtmlResponse body rather than a params object. Its
	 * label, "export for pdf", is the same one used by /export/pdf and generate-pdf-from-html.
	 */
	@POST
	@Path("/generate-pdf")
	@Produces(MediaType.APPLICATION_JSON)
	public Response generatePdf(@Context HttpServletRequest request,  GenerateHtmlResponse generateHtmlResponse) {
		
		GeneratePdfBEExecuter executer = new GeneratePdfBEExecuter(request, generateHtmlResponse);					
		
		List<String> permissions = new ArrayList<String>();
		permissions.add("exportLog");			
		
		BERequest req = createRequest(request, "export for pdf", permissions);
		
		return proccessRequest(executer, req);
			
	}
	
	
	
	/**
	 * POST /export/generate-pdf-from-html hands GenerateHtmlParams to a PDF executer. It shares
	 * its label with the other two PDF endpoints, so the label alone does not tell the three
	 * apart.
	 */
	@POST
	@Path("/generate-pdf-from-html")
	@Produces(MediaType.APPLICATION_JSON)
	public Response generatePdfFromHtml(@Context HttpServletRequest request,  GenerateHtmlParams generateHtmlParams) {
		
		GeneratePdfFromHtmlBEExecuter executer = new GeneratePdfFromHtmlBEExecuter(request, generateHtmlParams);					
		
		List<String> permissions = new ArrayList<String>();
		permissions.add("exportLog");			
		
		BERequest req = createRequest(request, "export for pdf", permissions);
		
		return proccessRequest(executer, req);
			
	}
	
	
	/**
	 * POST /export/events wraps ExportEventsParams in its executer and, like every other endpoint
	 * here, requires exportLog.
	 */
	@POST
	@Path("/events")
	@Produces(MediaType.APPLICATION_JSON)
	public Response exportEvents(@Context HttpServletRequest request,  ExportEventsParams exportEventsParams) {
		
		ExportEventsBEExecuter executor = new ExportEventsBEExecuter(request, exportEventsParams);
		
		List<String> permissions = new ArrayList<String>();
		permissions.add("exportLog");			
		
		BERequest req = createRequest(request, "export events data", permissions);
		
		return proccessRequest(executor, req);		
		
	}
	
	
}
