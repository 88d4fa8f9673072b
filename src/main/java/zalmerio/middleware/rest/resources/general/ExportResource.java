/*
 * Routes export and document-generation requests under /export to their business executers. Every
 * handler builds an executer from the raw servlet request plus its query values or JSON body. It
 * then builds a BERequest carrying a label and a one-entry permission list holding "exportLog",
 * and returns the Response from proccessRequest. The handlers differ only in executer type, inputs
 * and label, and nothing is shared between calls, since each builds its own executer and
 * permission list.
 */
package zalmerio.middleware.rest.resources.general;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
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
	
	@GET
	@Path("/validate")
	@Produces({"application/json"})
	public jakarta.ws.rs.core.Response validateExport(@Context HttpServletRequest request,
			@QueryParam("type") String type,
			@QueryParam("validate") Boolean validate,
			@QueryParam("responseId") String responseId,
			@QueryParam("searchId") String searchId) {

	    // The type, validate flag and responseId go to the executer. The label is formed by
	    // concatenation, so type "pdf" gives "validate export to pdf" and a missing type gives
	    // "validate export to null".
	    ValidateExportBEExecuter executer = new ValidateExportBEExecuter(request,type, validate, responseId);
	    // A fresh list per call holds the required permission, and every handler in this class
	    // requires the same single entry.
	    List<String> permissions = new ArrayList<>();
        permissions.add("exportLog");
        BERequest req = createRequest(request, "validate export to "+type, permissions);
        return proccessRequest(executer, req);
	}

	@GET
	@Path("/csv")
	@Produces({"application/json"})
	public jakarta.ws.rs.core.Response exportForCsv(@Context HttpServletRequest request, 
			@QueryParam("searchId") String searchId) {

		// CSV export is a GET driven only by the searchId query value, unlike the POST handlers
		// below, which take a JSON body.
		ExportToCsvBEExecuter executer = new ExportToCsvBEExecuter(request, searchId);
		List<String> permissions = new ArrayList<>();
        permissions.add("exportLog");
        BERequest req = createRequest(request, "export csv ", permissions);
        return proccessRequest(executer, req);
	}

	@POST
	@Path("/js-chart")
	@Produces({"application/json"})
	public jakarta.ws.rs.core.Response exportJSChart(@Context HttpServletRequest request, 
			ExportJSChartParams exportJSChartParams) {

		// The chart parameters arrive as the JSON body and go straight to the executer together
		// with the servlet request.
		ExportJSChartBEExecuter executer = new ExportJSChartBEExecuter(request, exportJSChartParams);
		List<String> permissions = new ArrayList<>();
        permissions.add("exportLog");
        BERequest req = createRequest(request, "export js chart", permissions);
        return proccessRequest(executer, req);
	}

	@POST
	@Path("/generate-html")
	@Produces({"application/json"})
	public jakarta.ws.rs.core.Response generateHtml(@Context HttpServletRequest request, 
			GenerateHtmlParams generateHtmlParams) {

		// HTML generation takes GenerateHtmlParams, and the same body type also feeds
		// generatePdfFromHtml, which uses a different executer.
		GenerateHtmlBEExecuter executer = new GenerateHtmlBEExecuter(request, generateHtmlParams);
		List<String> permissions = new ArrayList<>();
        permissions.add("exportLog");
        BERequest req = createRequest(request, "generate html", permissions);
        return proccessRequest(executer, req);
	}

	@POST
	@Path("/pdf")
	@Produces({"application/json"})
	public jakarta.ws.rs.core.Response exportForPdf(@Context HttpServletRequest request, 
			ExportToPdfParams exportToPdfParams) {

		// exportForPdf and exportForPdfData accept the same ExportToPdfParams body and differ only
		// in executer, so a change to that body type affects both routes.
		ExportToPdfBEExecuter executer = new ExportToPdfBEExecuter(request, exportToPdfParams);
		List<String> permissions = new ArrayList<>();
        permissions.add("exportLog");
        BERequest req = createRequest(request, "export for pdf", permissions);
        return proccessRequest(executer, req);
	}

	@POST
	@Path("/pdf-data")
	@Produces({"application/json"})
	public jakarta.ws.rs.core.Response exportForPdfData(@Context HttpServletRequest request, 
			ExportToPdfParams exportToPdfParams) {

		ExportToPdfDataBEExecuter executer = new ExportToPdfDataBEExecuter(request, exportToPdfParams);
		List<String> permissions = new ArrayList<>();
        permissions.add("exportLog");
        BERequest req = createRequest(request, "export for pdf data", permissions);
        return proccessRequest(executer, req);
	}

	@POST
	@Path("/generate-pdf")
	@Produces({"application/json"})
	public jakarta.ws.rs.core.Response generatePdf(@Context HttpServletRequest request, 
			GenerateHtmlResponse generateHtmlResponse) {

		// This route takes a GenerateHtmlResponse as its body. It shares the label "export for
		// pdf" with exportForPdf and generatePdfFromHtml, so the label alone does not tell these
		// three routes apart.
		GeneratePdfBEExecuter executer = new GeneratePdfBEExecuter(request, generateHtmlResponse);
		List<String> permissions = new ArrayList<>();
        permissions.add("exportLog");
        BERequest req = createRequest(request, "export for pdf", permissions);
        return proccessRequest(executer, req);
	}

	@POST
	@Path("/generate-pdf-from-html")
	@Produces({"application/json"})
	public jakarta.ws.rs.core.Response generatePdfFromHtml(@Context HttpServletRequest request, 
			GenerateHtmlParams generateHtmlParams) {

		GeneratePdfFromHtmlBEExecuter executer = new GeneratePdfFromHtmlBEExecuter(request, generateHtmlParams);
		List<String> permissions = new ArrayList<>();
        permissions.add("exportLog");
        BERequest req = createRequest(request, "export for pdf", permissions);
        return proccessRequest(executer, req);
	}

	@POST
	@Path("/events")
	@Produces({"application/json"})
	public jakarta.ws.rs.core.Response exportEvents(@Context HttpServletRequest request, ExportEventsParams exportEventsParams){
		// Event export takes ExportEventsParams as its body and needs the same exportLog
		// permission as the other handlers.
		ExportEventsBEExecuter executor = new ExportEventsBEExecuter(request, exportEventsParams);
		List<String> permissions = new ArrayList<>();
		permissions.add("exportLog");
		BERequest req = createRequest(request, "export events data", permissions);
		return proccessRequest(executor, req);
	}
}
